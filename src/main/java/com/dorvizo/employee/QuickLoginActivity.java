/*
 * Signs a user in by face: front-camera frames pass through ML Kit face detection until exactly
 * one large, open-eyed face has stayed valid for one second, and then a still photo is taken. The
 * photo is saved to the cache and uploaded as a multipart request with the device UUID and name,
 * either to the employee endpoint or, when the "is_customer" extra is set, to the customer
 * endpoint. On success the session goes into the "employee_app" preferences and the matching
 * dashboard opens. The fields captured, analyzing and faceStableStart coordinate the analyzer, the
 * capture callback and the network callback. Failure paths reset captured and faceStableStart so
 * detection starts over.
 */
package com.dorvizo.employee;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.Image;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class QuickLoginActivity extends AppCompatActivity {

    private PreviewView previewView;
    private TextView txtStatus;

    private ExecutorService cameraExecutor;
    private FaceDetector faceDetector;
    private MobileApi mobileApi;

    private ImageCapture imageCapture;
    private Call<ResponseBody> quickLoginCall;

    private String deviceUuid = "";
    private String deviceName = "";
    // Set by LoginActivity when its quick-login card shows a customer.
    private boolean isCustomer = false;

    /**
     * Once true, the analyzer drops every frame; it is set just before capture and cleared again
     * on any capture or login failure.
     */
    private boolean captured = false;
    /**
     * Keeps at most one detection in flight; it is set on the analyzer thread and cleared in the
     * complete listener.
     */
    private boolean analyzing = false;
    /**
     * 0 means no stable period has started; otherwise it holds the wall-clock millisecond when the
     * current valid face was first seen.
     */
    private long faceStableStart = 0;

    private static final int CAMERA_REQUEST = 100;
    /**
     * The time, in milliseconds, that a valid face must persist before capture.
     */
    private static final long FACE_STABLE_REQUIRED = 1000L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_login);

        previewView = findViewById(R.id.previewView);
        txtStatus = findViewById(R.id.txtStatus);

        // Absent extras come back null and are turned into "", because both values go into request
        // bodies and preferences.
        deviceUuid = getIntent().getStringExtra("device_uuid");
        deviceName = getIntent().getStringExtra("device_name");

        if (deviceUuid == null) {
            deviceUuid = "";
        }

        if (deviceName == null) {
            deviceName = "";
        }

        isCustomer = getIntent().getBooleanExtra("is_customer", false);

        mobileApi = ApiClient.getClient().create(MobileApi.class);

        // Classification is enabled so the eye-open probabilities checked in analyzeFace are
        // available.
        FaceDetectorOptions options =
                new FaceDetectorOptions.Builder()
                        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                        .enableTracking()
                        .build();

        faceDetector = FaceDetection.getClient(options);
        // A single thread means analyzer calls run one at a time, off the main thread.
        cameraExecutor = Executors.newSingleThreadExecutor();

        // On a fresh grant, the camera is started from onRequestPermissionsResult instead.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.CAMERA},
                    CAMERA_REQUEST
            );
        } else {
            startCamera();
        }
    }

    private void startCamera() {
        txtStatus.setText("Look at the camera...");

        ListenableFuture<ProcessCameraProvider> future =
                ProcessCameraProvider.getInstance(this);

        // The listener runs on the main executor once the provider is ready; binding use cases is
        // done on that thread.
        future.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = future.get();

                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                imageCapture =
                        new ImageCapture.Builder()
                                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                                .build();

                // With KEEP_ONLY_LATEST, frames that arrive while a frame is still open are
                // dropped, except the newest.
                ImageAnalysis analysis =
                        new ImageAnalysis.Builder()
                                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                                .build();

                analysis.setAnalyzer(cameraExecutor, this::analyzeFace);

                // Clears any earlier binding so a repeated startCamera does not bind the use cases
                // twice.
                cameraProvider.unbindAll();

                // Bound to this activity's lifecycle, so the camera stops and restarts with it;
                // preview, still capture and analysis share the front camera.
                cameraProvider.bindToLifecycle(
                        this,
                        CameraSelector.DEFAULT_FRONT_CAMERA,
                        preview,
                        imageCapture,
                        analysis
                );

            } catch (Exception e) {
                txtStatus.setText("Camera failed.");
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Every path must close the ImageProxy, or CameraX delivers no further frames; the closing is
     * deferred to the complete listener while detection still uses the image.
     */
    private void analyzeFace(ImageProxy imageProxy) {
        if (captured || analyzing) {
            imageProxy.close();
            return;
        }

        Image mediaImage = imageProxy.getImage();

        if (mediaImage == null) {
            imageProxy.close();
            return;
        }

        // Set only after the null check, so a frame with no image never blocks later frames.
        analyzing = true;

        InputImage image = InputImage.fromMediaImage(
                mediaImage,
                imageProxy.getImageInfo().getRotationDegrees()
        );

        // Task listeners added without an executor run on the main thread, so txtStatus can be
        // updated directly.
        faceDetector.process(image)
                .addOnSuccessListener(faces -> {
                    // captured may have turned true while this detection was running.
                    if (captured) {
                        return;
                    }

                    // Each rejection resets faceStableStart, so the one-second hold restarts from
                    // zero.
                    if (faces == null || faces.isEmpty()) {
                        faceStableStart = 0;
                        txtStatus.setText("No face detected. Look at the camera.");
                        return;
                    }

                    if (faces.size() > 1) {
                        faceStableStart = 0;
                        txtStatus.setText("Only one face must be visible.");
                        return;
                    }

                    Face face = faces.get(0);
                    Rect bounds = face.getBoundingBox();

                    int faceWidth = bounds.width();
                    int faceHeight = bounds.height();

                    // Measured in pixels of the analysis frame; a 170×240 box fails because its
                    // width is under 180.
                    if (faceWidth < 180 || faceHeight < 180) {
                        faceStableStart = 0;
                        txtStatus.setText("Move closer to the camera.");
                        return;
                    }

                    Float leftEye = face.getLeftEyeOpenProbability();
                    Float rightEye = face.getRightEyeOpenProbability();

                    // The eye check is skipped when either probability is unavailable; with values
                    // 0.9 and 0.3, the frame is rejected.
                    if (leftEye != null && rightEye != null) {
                        if (leftEye < 0.45f || rightEye < 0.45f) {
                            faceStableStart = 0;
                            txtStatus.setText("Open your eyes and look at the camera.");
                            return;
                        }
                    }

                    // The face must stay valid for a short while before it is captured
                    long now = System.currentTimeMillis();

                    // Example: the first valid frame at 5000 ms starts the timer, a frame at 5600
                    // ms shows "Hold still...", and a frame at 6050 ms (1050 ms later) triggers
                    // capture.
                    if (faceStableStart == 0) {
                        faceStableStart = now;
                        txtStatus.setText("Face detected. Hold still...");
                        return;
                    }

                    if (now - faceStableStart < FACE_STABLE_REQUIRED) {
                        txtStatus.setText("Hold still...");
                        return;
                    }

                    // Set before captureFace so frames arriving during capture and upload are
                    // ignored.
                    captured = true;
                    txtStatus.setText("Verifying your identity...");
                    captureFace();
                })
                .addOnFailureListener(e -> {
                    faceStableStart = 0;
                    txtStatus.setText("Face detection failed.");
                })
                .addOnCompleteListener(task -> {
                    analyzing = false;
                    imageProxy.close();
                });
    }

    private void captureFace() {
        // imageCapture stays null until the camera binding has succeeded.
        if (imageCapture == null) {
            captured = false;
            faceStableStart = 0;
            txtStatus.setText("Camera is not ready.");
            return;
        }

        // A fixed name in the cache, so each attempt overwrites the previous photo.
        File imageFile = new File(getCacheDir(), "quick_login_face.jpg");

        ImageCapture.OutputFileOptions outputOptions =
                new ImageCapture.OutputFileOptions.Builder(imageFile).build();

        // Callbacks run on the main executor, so status updates and the upload start on the UI
        // thread.
        imageCapture.takePicture(
                outputOptions,
                ContextCompat.getMainExecutor(this),
                new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
                        uploadQuickLogin(imageFile);
                    }

                    @Override
                    public void onError(ImageCaptureException exception) {
                        // Resetting both fields lets the analyzer search for a stable face again.
                        captured = false;
                        faceStableStart = 0;
                        txtStatus.setText("Unable to capture face.");
                    }
                }
        );
    }

    private void uploadQuickLogin(File imageFile) {
        MediaType textMediaType = MediaType.parse("text/plain");
        MediaType imageMediaType = MediaType.parse("image/jpeg");

        RequestBody deviceUuidBody =
                RequestBody.create(textMediaType, deviceUuid);

        RequestBody deviceNameBody =
                RequestBody.create(textMediaType, deviceName);

        RequestBody imageBody =
                RequestBody.create(imageMediaType, imageFile);

        // The photo goes in the form field "image", with the file name as its filename.
        MultipartBody.Part imagePart =
                MultipartBody.Part.createFormData(
                        "image",
                        imageFile.getName(),
                        imageBody
                );

        // Cancelling the earlier call makes its callback return early through the isCanceled
        // check.
        if (quickLoginCall != null) {
            quickLoginCall.cancel();
        }

        // The customer endpoint takes the two text parts in a map keyed by field name; the
        // employee endpoint takes them as separate arguments.
        if (isCustomer) {
            Map<String, RequestBody> data = new HashMap<>();
            data.put("device_uuid", deviceUuidBody);
            data.put("device_name", deviceNameBody);

            quickLoginCall = mobileApi.customerQuickLogin(
                    data,
                    imagePart
            );
        } else {
            quickLoginCall = mobileApi.quickLogin(
                    imagePart,
                    deviceUuidBody,
                    deviceNameBody
            );
        }

        quickLoginCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(
                    Call<ResponseBody> call,
                    Response<ResponseBody> response
            ) {
                // Cancelled calls and a closing activity are ignored, so no retry state is reset
                // after leaving.
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                try {
                    ResponseBody body =
                            response.isSuccessful()
                                    ? response.body()
                                    : response.errorBody();

                    String responseText =
                            body == null ? "" : body.string();

                    // An empty or non-JSON body throws here and is reported as "Quick Login
                    // failed." in the catch.
                    JSONObject json =
                            new JSONObject(responseText);

                    // Login succeeds only with a 2xx status and "success": true; error bodies are
                    // parsed so the server's message can be shown.
                    boolean success =
                            response.isSuccessful()
                                    && json.optBoolean("success", false);

                    if (!success) {
                        txtStatus.setText(
                                json.optString("message", "Quick Login failed.")
                        );

                        // Clearing captured lets the analyzer resume and try another capture.
                        captured = false;
                        faceStableStart = 0;
                        return;
                    }

                    // Customer logins return here and never write the employee keys below.
                    if (isCustomer) {
                        openCustomerDashboard(
                                json.optJSONObject("customer"),
                                json.optString("token", "")
                        );
                        return;
                    }

                    JSONObject employee =
                            json.optJSONObject("employee");

                    String token =
                            json.optString("token", "");

                    // ProfileActivity reads the "token" key from this same preferences file.
                    SharedPreferences prefs =
                            getSharedPreferences("employee_app", MODE_PRIVATE);

                    SharedPreferences.Editor editor =
                            prefs.edit();

                    editor.putString("token", token);
                    editor.putString("login_type", "EMPLOYEE");
                    editor.putBoolean("is_logged_in", true);
                    editor.putString("device_uuid", deviceUuid);
                    editor.putString("device_name", deviceName);

                    // Without an "employee" object, the token and login flags are still saved, but
                    // no employee id, number, name or email is written.
                    if (employee != null) {
                        editor.putInt("employee_id", employee.optInt("employee_id", 0));
                        editor.putString("employee_no", employee.optString("employee_no", ""));
                        editor.putString("employee_name", employee.optString("full_name", "Employee"));
                        editor.putString("employee_email", employee.optString("email", ""));
                    }

                    // apply() writes in the background; the in-memory values are visible right
                    // away to the next activity.
                    editor.apply();

                    txtStatus.setText("Identity verified. Opening dashboard...");

                    startActivity(
                            new Intent(
                                    QuickLoginActivity.this,
                                    DashboardActivity.class
                            )
                    );

                    // Finishing removes this screen, so Back from the dashboard does not return to
                    // the camera.
                    finish();

                } catch (Exception e) {
                    txtStatus.setText("Quick Login failed.");
                    captured = false;
                    faceStableStart = 0;
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                txtStatus.setText("Unable to connect to the server.");
                captured = false;
                faceStableStart = 0;
            }
        });
    }

    /**
     * Stores the customer session as LoginActivity's customer password login does, then opens the
     * customer dashboard. A missing "customer" object throws here and lands in the caller's catch.
     */
    private void openCustomerDashboard(JSONObject customer, String token) {
        SharedPreferences.Editor editor =
                getSharedPreferences("employee_app", MODE_PRIVATE).edit();

        // Session fields are written by LoginActivity's shared helper, so both customer login
        // paths store the same keys.
        LoginActivity.putCustomerSession(editor, customer, token, deviceUuid, deviceName);
        editor.apply();

        txtStatus.setText("Identity verified. Opening dashboard...");

        Intent intent = new Intent(this, CustomerDashboardActivity.class);
        // Clearing the task removes the login screens beneath, so Back leaves the app instead of
        // returning to login.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked, since only the camera permission is requested; a
        // denial leaves the camera unstarted.
        if (requestCode == CAMERA_REQUEST
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            txtStatus.setText("Camera permission is required.");
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling makes a pending callback return early instead of touching this destroyed
        // activity.
        if (quickLoginCall != null) {
            quickLoginCall.cancel();
        }

        // Closing the detector frees its resources; the camera itself is released through its
        // lifecycle binding.
        if (faceDetector != null) {
            faceDetector.close();
        }

        // shutdown stops the executor from taking new analyzer tasks.
        if (cameraExecutor != null) {
            cameraExecutor.shutdown();
        }

        super.onDestroy();
    }
}
