/*
 * Runs a face-verified attendance check. It shows the front camera preview and plays a 2.5 second
 * scan animation, then grabs the displayed frame, rejects dark frames and uploads the rest as a
 * JPEG for face verification. After a match it finds the device location and submits the
 * attendance action with the coordinates and match score. The steps are chained through
 * asynchronous callbacks: the camera provider listener, the animator end, the Retrofit callbacks
 * and the fused location listeners. Each callback checks that the activity is still alive before
 * touching the UI. Boolean fields shared across these steps stop duplicate requests, and most
 * failures end in a retry dialog that resets those fields and restarts the scan.
 */
package com.dorvizo.employee;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity is the lifecycle owner the camera is bound to and holds all flow state. It closes
 * itself with finish() on cancel, on session expiry or after a recorded attendance, and it sets
 * RESULT_OK only on that success path.
 */
public class FaceVerifyActivity extends AppCompatActivity {

    private static final String TAG = "FaceVerifyActivity";

    /**
     * Request codes that onRequestPermissionsResult uses to tell the camera request apart from the
     * location request.
     */
    private static final int CAMERA_PERMISSION_CODE = 3000;
    private static final int LOCATION_PERMISSION_CODE = 3001;

    /**
     * Length of the 1-to-100 progress animation; the frame is captured only when it ends, so this
     * is the minimum wait before each upload.
     */
    private static final long FACE_SCAN_DURATION_MS = 2500;
    /**
     * A fresh location whose reported accuracy radius is larger than this many meters is still
     * used; the value only decides whether a warning is logged.
     */
    private static final float MAX_ACCEPTABLE_ACCURACY_METERS = 100f;

    /**
     * Threshold on the mean luminance from calculateAverageBrightness, which runs from 0 for black
     * to 255 for white; a frame averaging below 28 is refused before upload.
     */
    private static final double MIN_IMAGE_BRIGHTNESS = 28.0;

    private PreviewView previewView;
    private TextView txtProgress;
    private TextView txtInstruction;
    private TextView txtStep;
    private FaceProgressView faceProgressView;
    private TextView txtInstructionSub;

    private MobileApi mobileApi;
    /**
     * Both calls are kept so a newer request can cancel an older one and onDestroy can cancel
     * whatever is in flight; callbacks of cancelled calls return without acting.
     */
    private Call<ResponseBody> verifyFaceCall;
    private Call<ResponseBody> attendanceCall;

    /**
     * Assigned once the provider future resolves; onDestroy unbinds through it, so it stays null
     * if the camera never started.
     */
    private ProcessCameraProvider cameraProvider;
    private ValueAnimator scanAnimator;
    private FusedLocationProviderClient fusedLocationClient;

    /**
     * Main-looper handler for the delayed scan start and the delayed finish after success;
     * onDestroy removes all of its pending tasks.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Bearer token loaded from preferences; an empty value makes both network steps show the
     * session-expired dialog instead of calling the server.
     */
    private String token = "";
    /**
     * After normalization this is one of time-in, time-out, break-in or break-out. It picks the
     * titles, the spoken text and the API action, and it decides whether the location service
     * starts or stops.
     */
    private String attendanceAction = "time-in";

    /**
     * latitude and longitude hold the coordinates that will be submitted and are overwritten by
     * any location obtained. The fallback pair keeps the intent's values, which are 0.0 when the
     * extras are absent and then fail isValidCoordinate.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    private double fallbackLatitude = 0.0;
    private double fallbackLongitude = 0.0;
    /**
     * Score returned by the face check, sent with the attendance request and reset to 0.0 on
     * retry.
     */
    private double faceMatchScore = 0.0;

    /**
     * cameraStarted blocks a second bind. uploading covers the time from scan end until the verify
     * response is handled, and submittingAttendance covers the attendance request.
     * attendanceCompleted stays true after a recorded success so no later callback can submit
     * again.
     */
    private boolean cameraStarted = false;
    private boolean uploading = false;
    private boolean submittingAttendance = false;
    private boolean attendanceCompleted = false;

    /**
     * Engine initialization is asynchronous. Until its listener reports success with a usable
     * language, textToSpeechReady is false and speak() only stores the newest message in
     * pendingSpeechMessage.
     */
    private TextToSpeech textToSpeech;
    private boolean textToSpeechReady = false;
    private String pendingSpeechMessage = "";

    /**
     * Set while a current-location request is outstanding so a second call to
     * requestFreshAttendanceLocation returns early; the listeners and every reset path clear it.
     */
    private boolean requestingFreshLocation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_face_liveness);

        // Views are found first because updateUi writes to them. The intent must be read before
        // the updateUi call below because getActionTitle depends on attendanceAction. Any prompt
        // spoken before the speech engine finishes initializing is held until it is ready.
        initializeViews();
        initializeSession();
        initializeIntentData();
        initializeApi();
        initializeLocationClient();
        initializeTextToSpeech();

        updateUi("0%", getActionTitle(), "Please face the front camera");
        // Starting the camera waits on the permission; if it is missing,
        // onRequestPermissionsResult starts the camera after the user answers.
        checkCameraPermission();
    }

    private void initializeViews() {
        previewView = findViewById(R.id.previewView);
        txtProgress = findViewById(R.id.txtProgress);
        txtInstruction = findViewById(R.id.txtInstruction);
        txtStep = findViewById(R.id.txtStep);
        txtInstructionSub = findViewById(R.id.txtInstructionSub);
        faceProgressView = findViewById(R.id.faceProgressView);

        // Clips the camera preview to the outline of its background so the video follows that
        // shape rather than a plain rectangle.
        previewView.setClipToOutline(true);
    }

    private void initializeSession() {
        SharedPreferences preferences = getSharedPreferences("employee_app", MODE_PRIVATE);
        token = preferences.getString("token", "");
    }

    private void initializeIntentData() {
        // The intent coordinates seed both the submitted position and the fallback used when the
        // device gives no location.
        fallbackLatitude = getIntent().getDoubleExtra("latitude", 0.0);
        fallbackLongitude = getIntent().getDoubleExtra("longitude", 0.0);

        latitude = fallbackLatitude;
        longitude = fallbackLongitude;

        String action = getIntent().getStringExtra("attendance_action");
        // A blank or missing extra keeps the time-in default; otherwise normalizeAttendanceAction
        // maps any unknown value to time-in as well.
        if (action != null && !action.trim().isEmpty()) {
            attendanceAction = normalizeAttendanceAction(action);
        }

        Log.d(TAG, "INITIAL LOCATION FROM INTENT => " + latitude + ", " + longitude);
    }

    private void initializeApi() {
        mobileApi = ApiClient.getClient().create(MobileApi.class);
    }

    private void initializeLocationClient() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    private void initializeTextToSpeech() {
        textToSpeech = new TextToSpeech(this, status -> {
            if (status != TextToSpeech.SUCCESS) {
                textToSpeechReady = false;
                return;
            }

            // Asks for English with the PH region. LANG_MISSING_DATA or LANG_NOT_SUPPORTED leaves
            // textToSpeechReady false, so speak() keeps storing messages instead of speaking them.
            int languageResult = textToSpeech.setLanguage(new java.util.Locale("en", "PH"));

            textToSpeechReady = languageResult != TextToSpeech.LANG_MISSING_DATA
                    && languageResult != TextToSpeech.LANG_NOT_SUPPORTED;

            // A rate of 0.92 is slightly slower than the normal 1.0 speed; pitch stays at normal.
            textToSpeech.setSpeechRate(0.92f);
            textToSpeech.setPitch(1.0f);

            // Speak any message that was queued before the engine became ready
            if (textToSpeechReady
                    && pendingSpeechMessage != null
                    && !pendingSpeechMessage.trim().isEmpty()) {
                String message = pendingSpeechMessage;
                // Clearing the slot before speaking stops the same message from being replayed by
                // a later path.
                pendingSpeechMessage = "";
                textToSpeech.speak(
                        message,
                        TextToSpeech.QUEUE_FLUSH,
                        null,
                        "employee_attendance_pending"
                );
            }
        });
    }

    private void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSION_CODE
            );
        }
    }

    private void startCamera() {
        // Prevents rebinding the camera when TRY AGAIN or a permission result calls this again
        // after a successful start.
        if (cameraStarted || isFinishing() || isDestroyed()) {
            return;
        }

        updateUi("0%", getActionTitle(), "Starting front camera...");

        ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(this);

        // The listener runs on the main executor, so the binding and the UI updates inside it
        // happen on the main thread.
        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();

                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                // Clears any use cases bound earlier so only this preview is attached; binding to
                // the activity makes the camera follow its lifecycle.
                cameraProvider.unbindAll();

                cameraProvider.bindToLifecycle(
                        FaceVerifyActivity.this,
                        CameraSelector.DEFAULT_FRONT_CAMERA,
                        preview
                );

                cameraStarted = true;

                updateUi("1%", getActionTitle(), "Look directly at the camera and remain still");
                speak("Please look directly at the front camera. Position your face inside the oval, keep your face clearly visible, and remain still while your attendance verification is completed.");

                // A 350 ms pause before the scan starts; it goes through mainHandler so onDestroy
                // can drop it.
                mainHandler.postDelayed(
                        this::startFaceScanProgress,
                        350
                );

            } catch (Exception e) {
                // Resetting the flag lets TRY AGAIN get past the guard at the top of startCamera.
                cameraStarted = false;

                speak("The front camera could not be started. Please check the camera permission and try again.");

                showProfessionalDialog(
                        DialogType.ERROR,
                        "Camera Error",
                        safeMessage(e, "Unable to start front camera."),
                        "TRY AGAIN",
                        this::startCamera,
                        "CANCEL",
                        () -> finish()
                );
            }
        }, ContextCompat.getMainExecutor(FaceVerifyActivity.this));
    }

    /**
     * Called only after a time-in is recorded; it sends the start action to the location service
     * as a foreground service start.
     */
    private void startEmployeeLocationTracking() {
        Intent intent = new Intent(this, EmployeeLocationService.class);
        intent.setAction("com.dorvizo.employee.ACTION_START_LOCATION");
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Called only after a time-out is recorded. The stop action is delivered with a plain
     * startService, and any exception is logged and ignored so the success dialog still appears.
     */
    private void stopEmployeeLocationTracking() {
        Intent intent = new Intent(this, EmployeeLocationService.class);
        intent.setAction("com.dorvizo.employee.ACTION_STOP_LOCATION");
        try {
            startService(intent);
        } catch (Exception e) {
            Log.e(TAG, "STOP LOCATION SERVICE ERROR", e);
        }
    }

    private void startFaceScanProgress() {
        // No new scan starts while a verify, location or attendance step is running, or after
        // success. resetForRetry clears these flags before it posts a new scan.
        if (uploading
                || submittingAttendance
                || attendanceCompleted
                || isFinishing()
                || isDestroyed()) {
            return;
        }

        // Drops any previous animator and its listeners so only one scan drives the progress view
        // at a time.
        stopScanAnimator();

        scanAnimator = ValueAnimator.ofInt(1, 100);
        scanAnimator.setDuration(FACE_SCAN_DURATION_MS);

        scanAnimator.addUpdateListener(animation -> {
            int value = (int) animation.getAnimatedValue();

            txtProgress.setText(value + "%");
            faceProgressView.setProgress(value);

            // Progress bands: 1–29 asks to position the face, 30–69 shows scanning, 70–99 asks to
            // stay still, and exactly 100 reports the capture; each band sets its own text color.
            if (value < 30) {
                txtInstruction.setText(getActionTitle());
                txtInstructionSub.setText("Position your face inside the oval");
                txtProgress.setTextColor(Color.parseColor("#3B82F6"));
            } else if (value < 70) {
                txtInstruction.setText("Scanning Face");
                txtInstructionSub.setText("Keep looking directly at the camera");
                txtProgress.setTextColor(Color.parseColor("#06B6D4"));
            } else if (value < 100) {
                txtInstruction.setText("Almost Complete");
                txtInstructionSub.setText("Please remain still");
                txtProgress.setTextColor(Color.parseColor("#22C55E"));
            } else {
                txtInstruction.setText("Face Captured");
                txtInstructionSub.setText("Verifying your identity...");
                txtProgress.setTextColor(Color.parseColor("#16A34A"));
            }
        });

        scanAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Checked again because state can change during the 2.5 second run, for example a
                // dialog or destruction. Setting uploading below makes any further end event
                // return here.
                if (uploading
                        || submittingAttendance
                        || attendanceCompleted
                        || isFinishing()
                        || isDestroyed()) {
                    return;
                }

                uploading = true;

                txtProgress.setText("100%");
                verifyFaceThenAttendance();
            }
        });

        scanAnimator.start();
    }

    private void stopScanAnimator() {
        if (scanAnimator != null) {
            scanAnimator.cancel();
            scanAnimator.removeAllUpdateListeners();
            scanAnimator.removeAllListeners();
            scanAnimator = null;
        }
    }

    /**
     * Runs in order: token check, frame grab, brightness check, JPEG encoding, then the multipart
     * upload. Each early exit clears uploading before showing its dialog so a later retry is not
     * blocked.
     */
    private void verifyFaceThenAttendance() {
        if (token == null || token.trim().isEmpty()) {
            uploading = false;
            showSessionExpired();
            return;
        }

        // The frame comes from what PreviewView is currently showing, not from a separate capture
        // use case; null means no frame was available.
        Bitmap bitmap = previewView.getBitmap();

        if (bitmap == null) {
            uploading = false;
            speak("The face image could not be captured. Please keep your face inside the oval and try again.");
            showRetryDialog("Unable to capture face image.");
            return;
        }

        double brightness = calculateAverageBrightness(bitmap);
        Log.d(TAG, "CAPTURE BRIGHTNESS => " + brightness);

        // Example: a frame whose sampled pixels average (20, 30, 40) gives 4.252 + 21.456 + 2.888
        // = 28.596, just above the 28.0 limit, so it is sent.
        if (brightness < MIN_IMAGE_BRIGHTNESS) {
            uploading = false;
            speak("The area is too dark for face verification. Please move to a brighter area and try again.");
            showRetryDialog("The image is too dark. Please move to a brighter area and try again.");
            return;
        }

        byte[] jpegBytes = bitmapToJpeg(bitmap);

        if (jpegBytes == null || jpegBytes.length == 0) {
            uploading = false;
            speak("The captured face image could not be prepared. Please try the verification again.");
            showRetryDialog("Unable to prepare face image.");
            return;
        }

        updateUi(
                "100%",
                "Verifying Identity",
                "Please wait while your face is being verified"
        );

        txtProgress.setText("100%");
        faceProgressView.setProgress(100);

        RequestBody requestBody = RequestBody.create(
                MediaType.parse("image/jpeg"),
                jpegBytes
        );

        // The upload is a single multipart part named image, with a fixed file name and the
        // image/jpeg type.
        MultipartBody.Part imagePart = MultipartBody.Part.createFormData(
                "image",
                "employee_face_verify.jpg",
                requestBody
        );

        // Only one verify call stays live; the cancelled one sees isCanceled() in its callback and
        // does nothing.
        if (verifyFaceCall != null) {
            verifyFaceCall.cancel();
        }

        verifyFaceCall = mobileApi.verifyEmployeeFace(
                "Bearer " + token.trim(),
                imagePart
        );

        verifyFaceCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(
                    @NonNull Call<ResponseBody> call,
                    @NonNull Response<ResponseBody> response
            ) {
                // Ignores results of cancelled calls and results that arrive once the activity is
                // finishing or destroyed, so no dialog opens over a closing screen.
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                try {
                    // The body is read before the status checks because readResponseText picks the
                    // success or error body, and a ResponseBody can be consumed only once.
                    String body = readResponseText(response);

                    if (response.code() == 401) {
                        uploading = false;
                        showSessionExpired();
                        return;
                    }

                    if (body == null || body.trim().isEmpty()) {
                        uploading = false;
                        showRetryDialog("Empty response from server.");
                        return;
                    }

                    JSONObject json = new JSONObject(body);
                    // Success needs both a 2xx status and success: true in the JSON. A 2xx body
                    // without the flag counts as a failure, and the server's message, if present,
                    // is shown.
                    boolean success = response.isSuccessful()
                            && json.optBoolean("success", false);

                    if (!success) {
                        uploading = false;

                        String message = json.optString(
                                "message",
                                "Face verification failed."
                        );

                        speak("Face not recognized. Please position your face properly inside the oval, look directly at the front camera, make sure your face is clearly visible, and try the verification again.");

                        showRetryDialog(message);
                        return;
                    }

                    // A missing score is stored as 0.0. uploading is cleared because the upload
                    // phase is over, and the location step that follows is guarded by its own
                    // flag.
                    faceMatchScore = json.optDouble("score", 0.0);

                    uploading = false;

                    updateUi(
                            "100%",
                            "Identity Verified",
                            "Getting current GPS location..."
                    );

                    requestFreshAttendanceLocation();

                } catch (Exception e) {
                    // Reached on a JSON parse error or a read failure, for example when the server
                    // returns a body that is not JSON.
                    uploading = false;

                    speak("The face verification response could not be processed. Please try again.");

                    showRetryDialog(
                            "Unable to read face verification response."
                    );
                }
            }

            @Override
            public void onFailure(
                    @NonNull Call<ResponseBody> call,
                    @NonNull Throwable t
            ) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                uploading = false;

                speak("The face verification server could not be reached. Please check your internet connection and try again.");

                showRetryDialog(
                        "Unable to connect to the face verification server."
                );
                
            }
        });
    }

    private void requestFreshAttendanceLocation() {
        // Returns early when a location request is already running or attendance is being or has
        // been submitted, so repeated permission results or retries do not start parallel
        // requests.
        if (requestingFreshLocation || attendanceCompleted || submittingAttendance) {
            return;
        }

        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED) {
            // After the user answers, onRequestPermissionsResult calls this method again on grant,
            // or shows the location-required dialog on denial.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_PERMISSION_CODE
            );
            return;
        }

        if (fusedLocationClient == null) {
            showRetryDialog("Unable to initialize GPS location service.");
            return;
        }

        // Set only after the permission and client checks, so those early returns leave the flag
        // clear.
        requestingFreshLocation = true;

        updateUi(
                "100%",
                "Identity Verified",
                "Getting your current location..."
        );

        CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();

        // Asks for a single high-accuracy location. A null result or a failure falls through to
        // tryLastKnownLocationForAttendance instead of ending the flow.
        fusedLocationClient.getCurrentLocation(
                        Priority.PRIORITY_HIGH_ACCURACY,
                        cancellationTokenSource.getToken()
                )
                .addOnSuccessListener(location -> {
                    requestingFreshLocation = false;

                    if (isFinishing() || isDestroyed()) {
                        return;
                    }

                    if (location == null) {
                        Log.w(TAG, "CURRENT LOCATION NULL");
                        tryLastKnownLocationForAttendance();
                        return;
                    }

                    latitude = location.getLatitude();
                    longitude = location.getLongitude();

                    // -1 marks a location with no accuracy value, which the check below skips
                    // because it needs a positive value. For example, a 150 m radius logs a
                    // warning and 40 m does not.
                    float accuracy = location.hasAccuracy() ? location.getAccuracy() : -1f;

                    Log.d(
                            TAG,
                            "FRESH ATTENDANCE GPS => "
                                    + latitude
                                    + ", "
                                    + longitude
                                    + " accuracy="
                                    + accuracy
                    );

                    // Weak accuracy is only logged; attendance is still submitted
                    if (accuracy > 0f && accuracy > MAX_ACCEPTABLE_ACCURACY_METERS) {
                        Log.w(
                                TAG,
                                "GPS ACCURACY IS WEAK: "
                                        + accuracy
                                        + " meters"
                        );
                    }

                    submitAttendanceWithFreshLocation();
                })
                .addOnFailureListener(error -> {
                    requestingFreshLocation = false;

                    Log.e(TAG, "CURRENT LOCATION ERROR", error);

                    tryLastKnownLocationForAttendance();
                });
    }

    /**
     * Tries the next sources in order: the cached last location, then the intent coordinates if
     * isValidCoordinate accepts them, and only then a retry dialog.
     */
    private void tryLastKnownLocationForAttendance() {
        // Checked again because this method is reached from the location listeners; without the
        // permission it shows the location-required dialog instead of reading the cache.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED) {
            showLocationRequired();
            return;
        }

        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(location -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }

                    if (location != null) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();

                        Log.d(
                                TAG,
                                "ATTENDANCE LAST LOCATION FALLBACK => "
                                        + latitude
                                        + ", "
                                        + longitude
                        );

                        submitAttendanceWithFreshLocation();
                        return;
                    }

                    if (isValidCoordinate(fallbackLatitude, fallbackLongitude)) {
                        latitude = fallbackLatitude;
                        longitude = fallbackLongitude;

                        Log.w(
                                TAG,
                                "USING INTENT LOCATION FALLBACK => "
                                        + latitude
                                        + ", "
                                        + longitude
                        );

                        submitAttendanceWithFreshLocation();
                        return;
                    }

                    showRetryDialog("Unable to get your current GPS location. Please enable GPS and try again.");
                })
                .addOnFailureListener(error -> {
                    // A failed cache lookup goes straight to the intent coordinates, and to the
                    // retry dialog if those are invalid.
                    Log.e(TAG, "LAST LOCATION FALLBACK ERROR", error);

                    if (isValidCoordinate(fallbackLatitude, fallbackLongitude)) {
                        latitude = fallbackLatitude;
                        longitude = fallbackLongitude;

                        submitAttendanceWithFreshLocation();
                        return;
                    }

                    showRetryDialog("Unable to get your current GPS location. Please enable GPS and try again.");
                });
    }

    private void submitAttendance() {
        requestFreshAttendanceLocation();
    }

    private void submitAttendanceWithFreshLocation() {
        // Blocks a second submission while one is running or after success, whichever location
        // source supplied the coordinates.
        if (submittingAttendance || attendanceCompleted) {
            return;
        }

        if (token == null || token.trim().isEmpty()) {
            showSessionExpired();
            return;
        }

        // Rejects out-of-range coordinates and the (0, 0) default with a retry dialog rather than
        // sending them.
        if (!isValidCoordinate(latitude, longitude)) {
            showRetryDialog("Invalid GPS location. Please enable GPS and try again.");
            return;
        }

        submittingAttendance = true;

        updateUi(
                "100%",
                "Identity Verified",
                "Recording " + getActionDisplayName() + "..."
        );

        speak("Your identity has been verified successfully. Please wait while your attendance record is being saved.");

        // The body carries the coordinates, a constant face_verified flag and the score from the
        // verify step; the action itself goes as a separate argument to submitEmployeeAttendance.
        Map<String, Object> body = new HashMap<>();
        body.put("latitude", latitude);
        body.put("longitude", longitude);
        body.put("face_verified", true);
        body.put("face_match_score", faceMatchScore);

        Log.d(
                TAG,
                "SUBMIT ATTENDANCE => action="
                        + attendanceAction
                        + " lat="
                        + latitude
                        + " lng="
                        + longitude
                        + " faceScore="
                        + faceMatchScore
        );

        if (attendanceCall != null) {
            attendanceCall.cancel();
        }

        attendanceCall = mobileApi.submitEmployeeAttendance(
                "Bearer " + token.trim(),
                attendanceAction,
                body
        );

        attendanceCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(
                    @NonNull Call<ResponseBody> call,
                    @NonNull Response<ResponseBody> response
            ) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                // Cleared as soon as a live response arrives, so each branch below leaves the
                // activity ready for another attempt.
                submittingAttendance = false;

                try {
                    String responseBody = readResponseText(response);

                    if (response.code() == 401) {
                        showSessionExpired();
                        return;
                    }

                    if (responseBody == null || responseBody.trim().isEmpty()) {
                        showRetryDialog("Empty response from server.");
                        return;
                    }

                    JSONObject json = new JSONObject(responseBody);

                    boolean success = response.isSuccessful()
                            && json.optBoolean("success", false);

                    if (!success) {
                        String message = json.optString("message", "Attendance failed.");

                        speak(
                                "Your face was verified, but your attendance could not be recorded. "
                                        + message
                                        + " Please review the message and try again."
                        );

                        showRetryDialog(message);
                        return;
                    }

                    // Set before the service change and the dialog so no later callback can submit
                    // again; resetForRetry is the only code that sets it back to false.
                    attendanceCompleted = true;

                    // Time-in starts background location tracking and time-out stops it; break
                    // actions leave the service unchanged.
                    if ("time-in".equals(attendanceAction)) {
                        startEmployeeLocationTracking();
                    } else if ("time-out".equals(attendanceAction)) {
                        stopEmployeeLocationTracking();
                    }

                    showAttendanceSuccess(json);

                } catch (Exception e) {
                    showRetryDialog("Unable to read attendance response.");
                }
            }

            @Override
            public void onFailure(
                    @NonNull Call<ResponseBody> call,
                    @NonNull Throwable t
            ) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                submittingAttendance = false;

                speak("Your face was verified, but the attendance server could not be reached. Please check your internet connection and try again.");

                showRetryDialog("Unable to save attendance. Check your internet connection.");
            }
        });
    }

    /**
     * Speaks a greeting, shows a dialog with no buttons and closes with RESULT_OK after 5.2
     * seconds. A missing message falls back to the action name followed by saved successfully.
     */
    private void showAttendanceSuccess(JSONObject json) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        stopScanAnimator();

        String message = json.optString(
                "message",
                getActionDisplayName() + " saved successfully."
        );

        String employeeName = json.optString("employee_name", "").trim();
        String time = json.optString("time", "").trim();

        String successSpeech = buildSuccessVoiceMessage(employeeName);

        speak(successSpeech);

        updateUi(
                "100%",
                "✓ " + getActionDisplayName() + " Successful",
                message
        );

        // Joins the optional name, the message and the optional time with blank lines. With both
        // extras the text reads name, blank line, message, blank line, time; with neither it is
        // just the message.
        StringBuilder dialogMessage = new StringBuilder();

        if (!employeeName.isEmpty()) {
            dialogMessage.append(employeeName).append("\n\n");
        }

        dialogMessage.append(message);

        if (!time.isEmpty()) {
            dialogMessage.append("\n\n").append(time);
        }

        // All button arguments are null, so no button row is added. Because the dialog cannot be
        // cancelled, it stays open until the delayed finish below closes the activity.
        showProfessionalDialog(
                DialogType.SUCCESS,
                getActionDisplayName() + " Successful",
                dialogMessage.toString(),
                  null,
        null,
        null,
        null
        );

        // Posted on mainHandler so onDestroy can remove it; the check avoids calling finish on an
        // activity that is already going away.
        mainHandler.postDelayed(() -> {
            if (!isFinishing() && !isDestroyed()) {
                setResult(RESULT_OK);
                finish();
            }
        }, 5200);
    }

    /**
     * The name is inserted with a leading space only when it is not blank, so a blank name gives
     * Good day. with no extra space. Unknown actions get the time-in text, though normalization
     * already limits the value to the four cases.
     */
    private String buildSuccessVoiceMessage(String employeeName) {
        String cleanName = employeeName == null ? "" : employeeName.trim();
        String namePart = cleanName.isEmpty() ? "" : " " + cleanName;

        switch (attendanceAction) {
            case "time-out":
                return "Goodbye"
                        + namePart
                        + ". Your time out has been recorded successfully. Thank you for your hard work today. Please take care and have a safe trip home.";

            case "break-in":
                return "Welcome back"
                        + namePart
                        + ". Your break in has been recorded successfully. You may now continue your work. Have a productive and successful work session.";

            case "break-out":
                return "Break out recorded successfully"
                        + namePart
                        + ". Enjoy your break. Please remember to return on time and scan again when your break is finished.";

            case "time-in":
            default:
                return "Good day"
                        + namePart
                        + ". Your time in has been recorded successfully. Welcome. Have a productive, safe, and successful day.";
        }
    }

    /**
     * Central failure handler. It clears all three in-progress flags and the animator, resets the
     * progress to 0% with the message, and offers TRY AGAIN (resetForRetry) or CANCEL (finish). A
     * null or blank message is replaced by a generic failure text in the dialog only; the
     * on-screen subtitle shows it as given.
     */
    private void showRetryDialog(String message) {
        uploading = false;
        submittingAttendance = false;
        requestingFreshLocation = false;

        stopScanAnimator();

        updateUi(
                "0%",
                getActionTitle(),
                message
        );

        String safeMessage = message == null || message.trim().isEmpty()
                ? "Face verification failed."
                : message.trim();

        showProfessionalDialog(
                DialogType.WARNING,
                "Verification Unsuccessful",
                safeMessage,
                "TRY AGAIN",
                this::resetForRetry,
                "CANCEL",
                () -> finish()
        );
    }

    /**
     * Unlike showRetryDialog, this also clears attendanceCompleted and the score, then posts a new
     * scan after 350 ms. It runs from a button click on the main thread, so updateUi applies 1% at
     * once and the next lines replace it with 0% until the animator's first update.
     */
    private void resetForRetry() {
        uploading = false;
        submittingAttendance = false;
        attendanceCompleted = false;
        requestingFreshLocation = false;
        faceMatchScore = 0.0;

        updateUi(
                "1%",
                getActionTitle(),
                "Position your face inside the oval"
        );

        txtProgress.setText("0%");
        faceProgressView.setProgress(0);

        speak("Face verification will start again. Please look directly at the front camera, keep your face clearly visible, and remain still until the scanning progress is complete.");

        mainHandler.postDelayed(
                this::startFaceScanProgress,
                350
        );
    }

    /**
     * Offers only OK, which finishes the activity; the stored token is left unchanged here.
     */
    private void showSessionExpired() {
        uploading = false;
        submittingAttendance = false;
        requestingFreshLocation = false;

        stopScanAnimator();

        speak("Your login session has expired. Please return to the login screen and sign in again before recording your attendance.");

        showProfessionalDialog(
                DialogType.ERROR,
                "Session Expired",
                "Your login session has expired. Please login again.",
                "OK",
                () -> finish(),
                null,
                null
        );
    }

    /**
     * TRY AGAIN re-enters requestFreshAttendanceLocation, which asks for the permission again if
     * it is still missing.
     */
    private void showLocationRequired() {
        requestingFreshLocation = false;
        submittingAttendance = false;

        speak("Location permission is required to record your attendance. Please allow location access and try again.");

        showProfessionalDialog(
                DialogType.WARNING,
                "Location Required",
                "Location permission is required to record attendance.",
                "TRY AGAIN",
                this::requestFreshAttendanceLocation,
                "CANCEL",
                () -> finish()
        );
    }

    /**
     * Each kind maps to an icon glyph, a strong color for the icon and the positive button, and a
     * soft color for the icon's circle.
     */
    private enum DialogType {
        SUCCESS,
        WARNING,
        ERROR,
        INFO
    }

    /**
     * Builds the dialog in code on the UI thread. It cannot be dismissed with back or an outside
     * tap, so only its buttons or finish() close it. A button appears only when its text is not
     * blank, and its action runs after the dialog is dismissed.
     */
    private void showProfessionalDialog(
            DialogType type,
            String title,
            String message,
            String positiveText,
            Runnable positiveAction,
            String negativeText,
            Runnable negativeAction
    ) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        runOnUiThread(() -> {
            Dialog dialog = new Dialog(FaceVerifyActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);

            LinearLayout root = new LinearLayout(FaceVerifyActivity.this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(dp(24), dp(24), dp(24), dp(22));

            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.WHITE);
            background.setCornerRadius(dp(24));
            root.setBackground(background);

            TextView icon = new TextView(FaceVerifyActivity.this);
            icon.setGravity(Gravity.CENTER);
            icon.setTextSize(30);
            icon.setTypeface(Typeface.DEFAULT_BOLD);
            icon.setText(getDialogIcon(type));
            icon.setTextColor(getDialogColor(type));

            GradientDrawable iconBg = new GradientDrawable();
            iconBg.setShape(GradientDrawable.OVAL);
            iconBg.setColor(getDialogSoftColor(type));
            icon.setBackground(iconBg);

            LinearLayout.LayoutParams iconParams =
                    new LinearLayout.LayoutParams(dp(72), dp(72));
            iconParams.gravity = Gravity.CENTER_HORIZONTAL;
            root.addView(icon, iconParams);

            TextView titleView = new TextView(FaceVerifyActivity.this);
            titleView.setText(title);
            titleView.setTextSize(21);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setTextColor(Color.parseColor("#0F172A"));
            titleView.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams titleParams =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
            titleParams.topMargin = dp(18);
            root.addView(titleView, titleParams);

            TextView messageView = new TextView(FaceVerifyActivity.this);
            messageView.setText(message);
            messageView.setTextSize(14);
            messageView.setTextColor(Color.parseColor("#64748B"));
            messageView.setGravity(Gravity.CENTER);
            messageView.setLineSpacing(0, 1.18f);

            LinearLayout.LayoutParams messageParams =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
            messageParams.topMargin = dp(10);
            root.addView(messageView, messageParams);

            LinearLayout buttonRow = new LinearLayout(FaceVerifyActivity.this);
            buttonRow.setOrientation(LinearLayout.HORIZONTAL);
            buttonRow.setGravity(Gravity.CENTER);
            buttonRow.setPadding(0, dp(22), 0, 0);

            // The negative button is added first, so it sits left of the positive one; zero width
            // with weight 1 gives both buttons equal width.
            if (negativeText != null && !negativeText.trim().isEmpty()) {
                Button negativeButton = createDialogButton(
                        negativeText,
                        Color.parseColor("#E2E8F0"),
                        Color.parseColor("#334155")
                );

                negativeButton.setOnClickListener(v -> {
                    dialog.dismiss();
                    if (negativeAction != null) {
                        negativeAction.run();
                    }
                });

                LinearLayout.LayoutParams negativeParams =
                        new LinearLayout.LayoutParams(
                                0,
                                dp(48),
                                1f
                        );
                negativeParams.setMarginEnd(dp(8));
                buttonRow.addView(negativeButton, negativeParams);
            }

            if (positiveText != null && !positiveText.trim().isEmpty()) {
                Button positiveButton = createDialogButton(
                        positiveText,
                        getDialogColor(type),
                        Color.WHITE
                );

                positiveButton.setOnClickListener(v -> {
                    dialog.dismiss();
                    if (positiveAction != null) {
                        positiveAction.run();
                    }
                });

                LinearLayout.LayoutParams positiveParams =
                        new LinearLayout.LayoutParams(
                                0,
                                dp(48),
                                1f
                        );

                // The 8 dp gap on the positive side is added only when a negative button sits
                // beside it.
                if (negativeText != null && !negativeText.trim().isEmpty()) {
                    positiveParams.setMarginStart(dp(8));
                }

                buttonRow.addView(positiveButton, positiveParams);
            }

            // A dialog with no button text at all gets no button row.
            if (buttonRow.getChildCount() > 0) {
                root.addView(
                        buttonRow,
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                );
            }

            dialog.setContentView(root);

            // getWindow can return null, so both layout calls are guarded. The transparent window
            // background lets the rounded white root show its corners.
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                // Width is 88% of the screen width truncated to int; for example, 950.4 becomes
                // 950 px on a 1080 px wide display.
                window.setLayout(
                        (int) (getResources().getDisplayMetrics().widthPixels * 0.88f),
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                window.setDimAmount(0.68f);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }

            dialog.show();

            // Re-apply the width after show, since showing the dialog can reset the layout
            if (window != null) {
                window.setLayout(
                        (int) (getResources().getDisplayMetrics().widthPixels * 0.88f),
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
            }
        });
    }

    /**
     * Flat rounded button. Removing the state list animator drops the default press elevation
     * animation, and setAllCaps(false) keeps the text case as passed in.
     */
    private Button createDialogButton(
            String text,
            int bgColor,
            int textColor
    ) {
        Button button = new Button(FaceVerifyActivity.this);
        button.setText(text);
        button.setTextSize(12);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(textColor);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(12), 0, dp(12), 0);
        button.setStateListAnimator(null);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(bgColor);
        bg.setCornerRadius(dp(14));
        button.setBackground(bg);

        return button;
    }

    private String getDialogIcon(DialogType type) {
        switch (type) {
            case SUCCESS:
                return "✓";
            case WARNING:
                return "!";
            case ERROR:
                return "×";
            case INFO:
            default:
                return "i";
        }
    }

    private int getDialogColor(DialogType type) {
        switch (type) {
            case SUCCESS:
                return Color.parseColor("#16A34A");
            case WARNING:
                return Color.parseColor("#F59E0B");
            case ERROR:
                return Color.parseColor("#DC2626");
            case INFO:
            default:
                return Color.parseColor("#2563EB");
        }
    }

    private int getDialogSoftColor(DialogType type) {
        switch (type) {
            case SUCCESS:
                return Color.parseColor("#DCFCE7");
            case WARNING:
                return Color.parseColor("#FEF3C7");
            case ERROR:
                return Color.parseColor("#FEE2E2");
            case INFO:
            default:
                return Color.parseColor("#DBEAFE");
        }
    }

    /**
     * Converts density-independent pixels to pixels with rounding; for example, dp(22) at density
     * 2.75 is 60.5, rounded to 61.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // Average luminance over a sampled grid of roughly 40x40 pixels
    private double calculateAverageBrightness(Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return 0.0;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Each step is a fortieth of its side, at least 1. A 1080x1920 frame uses steps 27 and 48
        // and samples 40 x 40 = 1600 pixels, while a frame 30 px wide samples every column.
        int stepX = Math.max(1, width / 40);
        int stepY = Math.max(1, height / 40);

        long count = 0;
        double total = 0.0;

        for (int y = 0; y < height; y += stepY) {
            for (int x = 0; x < width; x += stepX) {
                int color = bitmap.getPixel(x, y);

                int red = Color.red(color);
                int green = Color.green(color);
                int blue = Color.blue(color);

                // These are the Rec. 709 luma weights, which sum to 1, so pure white gives 255 and
                // black gives 0.
                double luminance =
                        (red * 0.2126)
                                + (green * 0.7152)
                                + (blue * 0.0722);

                total += luminance;
                count++;
            }
        }

        if (count <= 0) {
            return 0.0;
        }

        return total / count;
    }

    /**
     * Posts to the UI thread, running at once when already on it, and does nothing once the
     * activity is finishing. Every call also refreshes the step label from attendanceAction.
     */
    private void updateUi(
            String progress,
            String instruction,
            String subInstruction
    ) {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }

            txtProgress.setText(progress);
            txtInstruction.setText(instruction);
            txtInstructionSub.setText(subInstruction);
            txtStep.setText(getActionDisplayName());
        });
    }

    /**
     * getActionTitle and getActionDisplayName map the same four actions and fall back to the
     * time-in text for anything else.
     */
    private String getActionTitle() {
        switch (attendanceAction) {
            case "time-out":
                return "Time Out Verification";

            case "break-in":
                return "Break In Verification";

            case "break-out":
                return "Break Out Verification";

            case "time-in":
            default:
                return "Time In Verification";
        }
    }

    private String getActionDisplayName() {
        switch (attendanceAction) {
            case "time-out":
                return "Time Out";

            case "break-in":
                return "Break In";

            case "break-out":
                return "Break Out";

            case "time-in":
            default:
                return "Time In";
        }
    }

    // Rejects out-of-range coordinates and the (0, 0) placeholder location
    private boolean isValidCoordinate(
            double lat,
            double lng
    ) {
        if (lat < -90 || lat > 90) {
            return false;
        }

        if (lng < -180 || lng > 180) {
            return false;
        }

        // Treats both parts within 0.000001 of zero as missing. For example, (0, 0) fails here,
        // (0, 10) passes, and (91, 0) has already failed the range check.
        return !(Math.abs(lat) < 0.000001 && Math.abs(lng) < 0.000001);
    }

    private byte[] bitmapToJpeg(Bitmap bitmap) {
        try {
            ByteArrayOutputStream outputStream =
                    new ByteArrayOutputStream();

            // Quality 92 on the 0–100 scale. A false return or any exception yields null, which
            // the caller treats the same as an empty result.
            boolean success = bitmap.compress(
                    Bitmap.CompressFormat.JPEG,
                    92,
                    outputStream
            );

            if (!success) {
                outputStream.close();
                return null;
            }

            byte[] bytes = outputStream.toByteArray();
            outputStream.close();

            return bytes;

        } catch (Exception e) {
            Log.e(TAG, "JPEG CONVERSION ERROR", e);
            return null;
        }
    }

    // Reads the body for successful responses and the error body otherwise
    private String readResponseText(
            Response<ResponseBody> response
    ) throws Exception {
        ResponseBody body = response.isSuccessful()
                ? response.body()
                : response.errorBody();

        if (body == null) {
            return "";
        }

        // string() reads the whole body into memory, and a body can be consumed only once, so each
        // response must be passed here only once.
        return body.string();
    }

    /**
     * Trims and lowercases with Locale.US, so ' Break-Out ' becomes break-out; any other value,
     * such as break, becomes time-in.
     */
    private String normalizeAttendanceAction(String action) {
        String value = action.trim().toLowerCase(Locale.US);

        switch (value) {
            case "time-in":
            case "time-out":
            case "break-in":
            case "break-out":
                return value;

            default:
                return "time-in";
        }
    }

    /**
     * Blank messages are dropped. Before the engine is ready only the latest message is kept, so
     * earlier held prompts are lost. Once ready, QUEUE_FLUSH cuts off whatever is currently being
     * spoken.
     */
    private void speak(String message) {
        if (message == null || message.trim().isEmpty()) {
            return;
        }

        if (!textToSpeechReady || textToSpeech == null) {
            pendingSpeechMessage = message.trim();
            return;
        }

        pendingSpeechMessage = "";

        textToSpeech.speak(
                message.trim(),
                TextToSpeech.QUEUE_FLUSH,
                null,
                "employee_attendance_voice"
        );
    }

    /**
     * Example: an exception with the message ' No camera ' yields No camera, while a null
     * throwable, a null message or a blank message yields the fallback.
     */
    private String safeMessage(
            Throwable throwable,
            String fallback
    ) {
        if (throwable == null
                || throwable.getMessage() == null
                || throwable.getMessage().trim().isEmpty()) {
            return fallback;
        }

        return throwable.getMessage().trim();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
        );

        if (requestCode == CAMERA_PERMISSION_CODE) {
            // An empty grantResults, as on an interrupted request, is treated as a denial; a
            // camera denial offers only CLOSE.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                speak("Camera permission is required for face verification. Please allow camera access before recording your attendance.");

                showProfessionalDialog(
                        DialogType.ERROR,
                        "Camera Permission Required",
                        "Camera permission is required for attendance verification.",
                        "CLOSE",
                        () -> finish(),
                        null,
                        null
                );
            }

            return;
        }

        if (requestCode == LOCATION_PERMISSION_CODE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestFreshAttendanceLocation();
            } else {
                // The flags are cleared before showLocationRequired, whose TRY AGAIN asks for the
                // permission again.
                requestingFreshLocation = false;
                submittingAttendance = false;

                showLocationRequired();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops timed work first: the animator and every posted Runnable, so no scan start or
        // delayed finish runs after destruction. Cancelling the calls then makes their callbacks
        // return early, the camera is unbound, and the speech engine is shut down and dropped.
        stopScanAnimator();

        mainHandler.removeCallbacksAndMessages(null);

        if (verifyFaceCall != null) {
            verifyFaceCall.cancel();
        }

        if (attendanceCall != null) {
            attendanceCall.cancel();
        }

        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }

        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }

        requestingFreshLocation = false;

        super.onDestroy();
    }
}
