/*
 * Runs a front-camera face capture screen. CameraX feeds frames to an ML Kit face detector, and
 * each result is checked for a single, well-sized, roughly frontal face. Once such a face has
 * stayed valid for the stable duration, a snapshot of the preview is compressed to JPEG and
 * uploaded as multipart form data. The flags completed, uploading, dialogShowing and
 * analyzingFrame are shared between the camera executor and the main thread, and they decide
 * whether frames are analysed at all. Progress goes to the views through updateUi and spoken
 * prompts go through speak and speakOnce. A rejected frame restarts the stable timer, a failed
 * upload reopens analysis, and a successful one leads to a dialog whose button finishes with
 * RESULT_OK.
 */
package com.dorvizo.employee;

import android.Manifest;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.Image;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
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
import androidx.camera.core.ImageAnalysis;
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

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Locale;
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

/**
 * Subclasses can change where the token comes from and where the photo goes through the protected
 * initializeSession, token, mobileApi and enrollFace members; the rest of the flow is private.
 */
public class FaceLivenessActivity extends AppCompatActivity {

    /**
     * Request code matched in onRequestPermissionsResult; any other code there is ignored.
     */
    private static final int CAMERA_PERMISSION_CODE = 3000;

    /**
     * Time a face must stay valid, counted from the first accepted frame, before capture starts;
     * it also scales the 40 to 99 progress ramp in processCenteredFace.
     */
    private static final long FACE_STABLE_DURATION_MS = 1800L;
    /**
     * Minimum gap before speakOnce speaks the same key again.
     */
    private static final long SPEECH_COOLDOWN_MS = 2200L;

    /**
     * Smallest accepted face size as a fraction of the upright frame; below either ratio the user
     * is told to move closer. The width value is also passed to the detector as its minimum face
     * size.
     */
    private static final float MIN_FACE_WIDTH_RATIO = 0.20f;
    private static final float MIN_FACE_HEIGHT_RATIO = 0.24f;

    /**
     * Largest accepted fractions; above either one the user is told to move back. Example: a 600
     * px wide box in a 720 px wide frame gives 0.83 and is rejected.
     */
    private static final float MAX_FACE_WIDTH_RATIO = 0.78f;
    private static final float MAX_FACE_HEIGHT_RATIO = 0.90f;

    /**
     * Base limits in degrees; processDetectedFaces adds a margin, so the limits actually applied
     * are 18 for yaw, 15 for roll and 18 for pitch.
     */
    private static final float MAX_HEAD_YAW = 12.0f;
    private static final float MAX_HEAD_ROLL = 10.0f;
    private static final float MAX_HEAD_PITCH = 12.0f;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private PreviewView previewView;
    private FaceProgressView faceProgressView;
    private TextView txtProgress;
    private TextView txtInstruction;
    private TextView txtStep;
    private TextView txtInstructionSub;

    /**
     * Created in onCreate before any frame can trigger an upload; enrollFace calls through it.
     */
    protected MobileApi mobileApi;
    private TextToSpeech textToSpeech;

    private ExecutorService cameraExecutor;
    private ProcessCameraProvider cameraProvider;
    private ImageAnalysis imageAnalysis;
    private FaceDetector faceDetector;

    /**
     * Latest upload call. It is cancelled before a new one is sent and in onDestroy, so the
     * callbacks of a replaced call see isCanceled and return.
     */
    private Call<ResponseBody> enrollFaceCall;

    /**
     * Bearer token read from preferences; an empty or blank value stops captureAndEnroll with a
     * session dialog before any request.
     */
    protected String token = "";

    /**
     * Guards startCamera against binding twice; it is set back to false only when binding throws.
     */
    private boolean cameraStarted = false;
    /**
     * True while one frame is inside the detector; later frames are closed unprocessed until its
     * complete listener clears the flag.
     */
    private boolean analyzingFrame = false;
    private boolean faceCentered = false;
    /**
     * uploading and completed together block frame analysis and startCamera; both are set when
     * capture begins and cleared again on every failure path.
     */
    private boolean uploading = false;
    private boolean completed = false;
    /**
     * Set in the TextToSpeech init callback; until then speak only stores the latest message.
     */
    private boolean textToSpeechReady = false;
    /**
     * True from the moment a dialog is requested until it is dismissed; while set, frame analysis
     * pauses and other dialog requests are dropped.
     */
    private boolean dialogShowing = false;

    /**
     * Time of the first valid frame in the current run, or 0 when no run is active.
     */
    private long stableStartTime = 0;
    private long lastSpeechTime = 0;

    /**
     * Message held while the engine is not ready; each new one replaces the previous, so only the
     * last is spoken.
     */
    private String pendingSpeechMessage = "";
    /**
     * Key and time of the last accepted speakOnce prompt; only the single most recent key is
     * remembered.
     */
    private String lastSpeechKey = "";

    /**
     * Selects the icon, accent colour and soft background in showProfessionalDialog.
     */
    private enum DialogType {
        SUCCESS,
        WARNING,
        ERROR,
        INFO
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_liveness);

        // Views come first because resetRegistrationUi writes to them. The detector and its
        // executor must exist before checkCameraPermission can start the camera and attach the
        // analyzer.
        initializeViews();
        initializeSession();
        initializeApi();
        initializeTextToSpeech();
        initializeFaceDetector();

        resetRegistrationUi();
        checkCameraPermission();
    }

    private void initializeViews() {
        previewView = findViewById(R.id.previewView);
        faceProgressView = findViewById(R.id.faceProgressView);
        txtProgress = findViewById(R.id.txtProgress);
        txtInstruction = findViewById(R.id.txtInstruction);
        txtStep = findViewById(R.id.txtStep);
        txtInstructionSub = findViewById(R.id.txtInstructionSub);

        // Clips the camera image to the view's background outline.
        previewView.setClipToOutline(true);
    }

    /**
     * A missing key yields an empty token, which captureAndEnroll later rejects.
     */
    protected void initializeSession() {
        SharedPreferences preferences = getSharedPreferences("employee_app", MODE_PRIVATE);
        token = preferences.getString("token", "");
    }

    private void initializeApi() {
        mobileApi = ApiClient.getClient().create(MobileApi.class);
    }

    private void initializeTextToSpeech() {
        // Initialisation is asynchronous and the callback runs later, so prompts issued before it
        // are parked in pendingSpeechMessage.
        textToSpeech = new TextToSpeech(this, status -> {
            if (status != TextToSpeech.SUCCESS) {
                textToSpeechReady = false;
                return;
            }

            // A missing or unsupported language leaves the engine marked not ready, so every later
            // prompt is only stored and never spoken.
            int languageResult = textToSpeech.setLanguage(new Locale("en", "PH"));

            textToSpeechReady = languageResult != TextToSpeech.LANG_MISSING_DATA
                    && languageResult != TextToSpeech.LANG_NOT_SUPPORTED;

            textToSpeech.setSpeechRate(0.92f);
            textToSpeech.setPitch(1.0f);

            // Speaks the one prompt that was held while the engine was starting.
            if (textToSpeechReady && pendingSpeechMessage != null && !pendingSpeechMessage.trim().isEmpty()) {
                String message = pendingSpeechMessage;
                pendingSpeechMessage = "";

                textToSpeech.speak(
                        message,
                        TextToSpeech.QUEUE_FLUSH,
                        null,
                        "employee_face_registration_pending"
                );
            }
        });
    }

    private void initializeFaceDetector() {
        // A single thread, so analyzeImage calls run one after another off the main thread.
        cameraExecutor = Executors.newSingleThreadExecutor();

        // Fast mode with no landmarks or classification; only the bounding box and head angles are
        // read from each face. Faces narrower than 0.20 of the frame may not be reported at all,
        // which leads to the no-face prompt instead of move closer.
        FaceDetectorOptions options =
                new FaceDetectorOptions.Builder()
                        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                        .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
                        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
                        .setMinFaceSize(MIN_FACE_WIDTH_RATIO)
                        .enableTracking()
                        .build();

        faceDetector = FaceDetection.getClient(options);
    }

    private void checkCameraPermission() {
        // Starts at once when permission is already held; otherwise the result arrives in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED) {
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
        // Returns early if the camera is already bound, while capture or upload is active, or when
        // the activity is closing. The Camera Error retry depends on cameraStarted being false.
        if (cameraStarted || uploading || completed || isFinishing() || isDestroyed()) {
            return;
        }

        updateUi(
                0,
                "Starting Camera",
                "Please wait while the front camera is prepared"
        );

        ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(this);

        // The listener runs on the main executor, so binding and the view updates happen on the
        // main thread.
        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();

                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                // Keep-only-latest drops frames that arrive while the analyzer is busy instead of
                // queuing them.
                imageAnalysis =
                        new ImageAnalysis.Builder()
                                .setBackpressureStrategy(
                                        ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST
                                )
                                .build();

                imageAnalysis.setAnalyzer(
                        cameraExecutor,
                        this::analyzeImage
                );

                // Clears earlier bindings so a retry does not bind the use cases twice.
                cameraProvider.unbindAll();

                cameraProvider.bindToLifecycle(
                        this,
                        CameraSelector.DEFAULT_FRONT_CAMERA,
                        preview,
                        imageAnalysis
                );

                // Set only after binding succeeds.
                cameraStarted = true;

                // Replaces the Starting Camera text set above.
                resetRegistrationUi();

                speakOnce(
                        "registration_start",
                        "Please position your face inside the oval. Look directly at the front camera, keep your face clearly visible, and remain still."
                );

            } catch (Exception exception) {
                // Left false so TRY AGAIN can run startCamera again.
                cameraStarted = false;

                speak("The front camera could not be started. Please check the camera permission and try again.");

                showProfessionalDialog(
                        DialogType.ERROR,
                        "Camera Error",
                        safeMessage(exception, "Unable to start the front camera."),
                        "TRY AGAIN",
                        this::startCamera,
                        "CANCEL",
                        () -> finish()
                );
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void analyzeImage(@NonNull ImageProxy imageProxy) {
        // Every early return must close the ImageProxy, otherwise CameraX delivers no further
        // frames.
        if (completed || uploading || dialogShowing || analyzingFrame || faceDetector == null) {
            imageProxy.close();
            return;
        }

        Image mediaImage = imageProxy.getImage();

        if (mediaImage == null) {
            imageProxy.close();
            return;
        }

        // Set before the asynchronous detect call and cleared in the complete listener, which also
        // closes the frame. The frame stays open until detection ends because the InputImage wraps
        // its buffer.
        analyzingFrame = true;

        InputImage inputImage =
                InputImage.fromMediaImage(
                        mediaImage,
                        imageProxy.getImageInfo().getRotationDegrees()
                );

        // Taken from the InputImage, swapped for a frame turned by 90 or 270 degrees, so the size
        // matches the upright bounding box that ML Kit returns.
        boolean turned = imageProxy.getImageInfo().getRotationDegrees() % 180 != 0;
        int imageWidth = turned ? inputImage.getHeight() : inputImage.getWidth();
        int imageHeight = turned ? inputImage.getWidth() : inputImage.getHeight();

        // The ML Kit task listeners run on the main thread, so processDetectedFaces and
        // captureAndEnroll touch the views from there.
        faceDetector.process(inputImage)
                .addOnSuccessListener(faces ->
                        processDetectedFaces(faces, imageWidth, imageHeight)
                )
                .addOnFailureListener(exception -> {
                    // A failed detection ends the stable run, the same way a rejected frame does.
                    resetFaceState();

                    updateUi(
                            0,
                            "Face Detection Error",
                            "Unable to detect your face. Please try again."
                    );
                })
                .addOnCompleteListener(task -> {
                    // Runs after both success and failure, so each frame is released exactly once.
                    analyzingFrame = false;
                    imageProxy.close();
                });
    }

    private void processDetectedFaces(
            List<Face> faces,
            int imageWidth,
            int imageHeight
    ) {
        // Results can arrive after capture has started or after the activity has begun closing;
        // those results are ignored.
        if (completed || uploading || isFinishing() || isDestroyed()) {
            return;
        }

        // Each rejection resets the stable timer through rejectFacePosition, so the hold time
        // starts again from zero.
        if (faces == null || faces.isEmpty()) {
            rejectFacePosition(
                    "no_face",
                    0,
                    "No Face Detected",
                    "Position your face inside the oval",
                    "No face was detected. Please look directly at the front camera."
            );
            return;
        }

        // Several faces are rejected outright rather than picking one.
        if (faces.size() > 1) {
            rejectFacePosition(
                    "multiple_faces",
                    0,
                    "Multiple Faces Detected",
                    "Only one person should be visible",
                    "More than one face was detected. Please make sure only your face is visible."
            );
            return;
        }

        Face face = faces.get(0);
        Rect bounds = face.getBoundingBox();

        // Guards the ratio divisions below against zero sizes; the null speech message keeps this
        // case silent.
        if (
                imageWidth <= 0
                        || imageHeight <= 0
                        || bounds.width() <= 0
                        || bounds.height() <= 0
        ) {
            rejectFacePosition(
                    "invalid_face",
                    0,
                    "Adjust Your Position",
                    "Place your face clearly inside the oval",
                    null
            );
            return;
        }

        // Both ratios use the upright frame size computed in analyzeImage. Example: a 240 by 300
        // px box in a 480 by 640 frame gives 0.50 and 0.47, inside both ranges.
        float faceWidthRatio = (float) bounds.width() / imageWidth;
        float faceHeightRatio = (float) bounds.height() / imageHeight;

        // Euler angles in degrees: Y is yaw, Z is roll and X is pitch.
        float yaw = face.getHeadEulerAngleY();
        float roll = face.getHeadEulerAngleZ();
        float pitch = face.getHeadEulerAngleX();

        // Either ratio alone triggers the rejection. Size is checked before pose, so a small,
        // turned face is told to move closer first.
        if (
                faceWidthRatio < MIN_FACE_WIDTH_RATIO
                        || faceHeightRatio < MIN_FACE_HEIGHT_RATIO
        ) {
            rejectFacePosition(
                    "too_far",
                    20,
                    "Move Closer",
                    "Your face is too far from the camera",
                    "Please move closer to the front camera."
            );
            return;
        }

        if (
                faceWidthRatio > MAX_FACE_WIDTH_RATIO
                        || faceHeightRatio > MAX_FACE_HEIGHT_RATIO
        ) {
            rejectFacePosition(
                    "too_close",
                    20,
                    "Move Back",
                    "Your face is too close to the camera",
                    "Please move slightly away from the front camera."
            );
            return;
        }

        // With the margin, the yaw limit is 18 degrees: a reading of 17.5 passes and 18.5 is
        // rejected.
        if (Math.abs(yaw) > MAX_HEAD_YAW + 6) {
            rejectFacePosition(
                    "head_yaw",
                    30,
                    "Look Straight",
                    "Do not turn your face sideways",
                    "Please look directly at the front camera."
            );
            return;
        }

        // With the margin, the roll limit is 15 degrees.
        if (Math.abs(roll) > MAX_HEAD_ROLL + 5) {
            rejectFacePosition(
                    "head_roll",
                    30,
                    "Keep Your Head Level",
                    "Do not tilt your head",
                    "Please keep your head straight and level."
            );
            return;
        }

        if (Math.abs(pitch) > MAX_HEAD_PITCH + 6) {
            rejectFacePosition(
                    "head_pitch",
                    30,
                    "Look Directly Ahead",
                    "Do not look too far up or down",
                    "Please look directly at the front camera."
            );
            return;
        }

        // Only a frame that passes every check starts or extends the stable run.
        processCenteredFace();
    }

    /**
     * Measures how long valid frames have continued and starts the capture once the run lasts
     * FACE_STABLE_DURATION_MS.
     */
    private void processCenteredFace() {
        faceCentered = true;

        // The first valid frame only starts the timer and shows 40 percent, so capture needs at
        // least one later frame.
        if (stableStartTime == 0) {
            stableStartTime = System.currentTimeMillis();

            updateUi(
                    40,
                    "Face Detected",
                    "Hold still and look directly at the camera"
            );

            speakOnce(
                    "face_centered",
                    "Your face is centered. Please remain still while your face profile is being captured."
            );

            return;
        }

        long stableDuration = System.currentTimeMillis() - stableStartTime;

        // Maps elapsed time onto 40 to 99 with integer division. Example: 900 ms gives 900*59/1800
        // = 29, so 69 percent. 1678 ms is the first time to reach 95, and the cap of 59 keeps 100
        // for the captured state.
        int progress = 40 + (int) Math.min(
                59,
                (stableDuration * 59) / FACE_STABLE_DURATION_MS
        );

        // Text bands: below 70 percent up to 915 ms, 70 to 94 up to 1677 ms, and 95 or more after
        // that.
        if (progress < 70) {
            updateUi(
                    progress,
                    "Scanning Face",
                    "Keep your face centered inside the oval"
            );
        } else if (progress < 95) {
            updateUi(
                    progress,
                    "Almost Complete",
                    "Please remain still"
            );
        } else {
            updateUi(
                    progress,
                    "Capturing Face",
                    "Do not move"
            );
        }

        // Setting completed and uploading here stops further frames before the upload starts, so
        // only one capture is sent.
        if (stableDuration >= FACE_STABLE_DURATION_MS) {
            completed = true;
            uploading = true;
            faceCentered = true;

            updateUi(
                    100,
                    "Face Captured",
                    "Submitting your face profile..."
            );

            speak("Your face has been captured successfully. Please wait while your face profile is submitted for approval.");

            // Runs on the main thread, where the preview bitmap is read.
            captureAndEnroll();
        }
    }

    /**
     * Handles a frame that fails a check. It clears the stable run, shows the given progress and
     * text, and speaks the message under its key with the cooldown. A null or blank message shows
     * text only.
     */
    private void rejectFacePosition(
            String speechKey,
            int progress,
            String instruction,
            String subInstruction,
            String speechMessage
    ) {
        resetFaceState();

        updateUi(
                progress,
                instruction,
                subInstruction
        );

        if (speechMessage != null && !speechMessage.trim().isEmpty()) {
            speakOnce(speechKey, speechMessage);
        }
    }

    /**
     * Ends the current stable run without touching the upload flags.
     */
    private void resetFaceState() {
        faceCentered = false;
        stableStartTime = 0;
    }

    /**
     * Snapshots the preview, compresses it and sends it through enrollFace. Every failure path
     * calls resetUploadState before showing a dialog, so analysis can resume once the dialog
     * closes.
     */
    private void captureAndEnroll() {
        // With a blank token no request is made, and the dialog's OK finishes the screen.
        if (token == null || token.trim().isEmpty()) {
            resetUploadState();

            showProfessionalDialog(
                    DialogType.ERROR,
                    "Session Expired",
                    "Your login session has expired. Please login again.",
                    "OK",
                    () -> finish(),
                    null,
                    null
            );

            return;
        }

        // Reads what PreviewView currently displays rather than the analysed frame; the result is
        // null when the preview has no image yet.
        Bitmap bitmap = previewView.getBitmap();

        if (bitmap == null) {
            resetUploadState();

            speak("The face image could not be captured. Please position your face inside the oval and try again.");

            showRetryDialog("Unable to capture the face image.");

            return;
        }

        byte[] imageBytes = bitmapToJpeg(bitmap);

        if (imageBytes == null || imageBytes.length == 0) {
            resetUploadState();

            speak("The captured face image could not be prepared. Please try again.");

            showRetryDialog("Unable to prepare the captured face image.");

            return;
        }

        RequestBody imageBody = RequestBody.create(
                MediaType.parse("image/jpeg"),
                imageBytes
        );

        // Sent as the form field image with a fixed file name.
        MultipartBody.Part imagePart = MultipartBody.Part.createFormData(
                "image",
                "employee_face_registration.jpg",
                imageBody
        );

        // Cancels any earlier upload; its callbacks then return on isCanceled.
        if (enrollFaceCall != null) {
            enrollFaceCall.cancel();
        }

        // The token is trimmed and sent as a Bearer authorization value.
        enrollFaceCall = enrollFace(
                "Bearer " + token.trim(),
                imagePart
        );

        enrollFaceCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(
                    Call<ResponseBody> call,
                    Response<ResponseBody> response
            ) {
                // Ignores the results of a replaced call, or results that arrive while the
                // activity is closing, so no dialog opens on a finished screen.
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                try {
                    // Reads the body for 2xx responses and the error body otherwise; the text can
                    // only be read once.
                    String responseText = readResponseText(response);

                    // 401 is checked before any parsing, so an error body that is not JSON still
                    // leads to the session dialog.
                    if (response.code() == 401) {
                        resetUploadState();

                        speak("Your login session has expired. Please login again.");

                        showProfessionalDialog(
                                DialogType.ERROR,
                                "Session Expired",
                                "Your login session has expired. Please login again.",
                                "OK",
                                () -> finish(),
                                null,
                                null
                        );

                        return;
                    }

                    // An empty body counts as a failure even when the status is 2xx.
                    if (responseText == null || responseText.trim().isEmpty()) {
                        resetUploadState();

                        showRetryDialog("Empty response received from the server.");

                        return;
                    }

                    // Text that is not a JSON object throws here and ends in the catch block's
                    // retry dialog.
                    JSONObject json = new JSONObject(responseText);

                    // Both conditions are required. A 2xx without success true, or a non-2xx with
                    // success true, is treated as a failure.
                    boolean success =
                            response.isSuccessful()
                                    && json.optBoolean("success", false);

                    if (!success) {
                        resetUploadState();

                        // The server's message is both spoken and shown; when it is missing, the
                        // default text is used.
                        String message = json.optString(
                                "message",
                                "Face enrollment failed."
                        );

                        speak("Your face profile could not be submitted. " + message + " Please position your face properly and try again.");

                        showRetryDialog(message);

                        return;
                    }

                    // completed stays true, so frames keep being dropped while the success dialog
                    // is open and after it closes.
                    uploading = false;
                    completed = true;

                    String message = json.optString(
                            "message",
                            "Face profile submitted successfully."
                    );

                    showRegistrationSuccess(message);

                } catch (Exception exception) {
                    resetUploadState();

                    speak("The face registration response could not be processed. Please try again.");

                    showRetryDialog("Unable to read the face enrollment response.");
                }
            }

            @Override
            public void onFailure(
                    Call<ResponseBody> call,
                    Throwable throwable
            ) {
                // Network failures and other exceptions raised by the call both land here.
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                resetUploadState();

                speak("The face registration server could not be reached. Please check your internet connection and try again.");

                showRetryDialog("Unable to connect to the server. Check your internet connection.");
            }
        });
    }

    /** The upload call; CustomerFaceRegisterActivity sends the photo to the customer's path instead. */
    protected Call<ResponseBody> enrollFace(String authorization, MultipartBody.Part imagePart) {
        return mobileApi.enrollEmployeeFace(authorization, imagePart);
    }

    /**
     * Speaks and shows the pending-approval state. If another dialog is already showing,
     * showProfessionalDialog drops this one.
     */
    private void showRegistrationSuccess(String message) {
        updateUi(
                100,
                "Face Submitted",
                "Waiting for HR approval"
        );

        speak("Your face profile has been submitted successfully. Please wait for Human Resources approval. You will be able to use face attendance after your face profile has been approved.");

        showProfessionalDialog(
                DialogType.SUCCESS,
                "Face Profile Submitted",
                message + "\n\nYour face profile is now pending HR approval. You cannot use face attendance until the profile has been approved.",
                "CONTINUE",
                () -> {
                    setResult(RESULT_OK);
                    finish();
                },
                null,
                null
        );
    }

    /**
     * Blank messages fall back to a generic text. TRY AGAIN restarts analysis with fresh speech
     * state, and CANCEL finishes the screen.
     */
    private void showRetryDialog(String message) {
        String safeMessage = message == null || message.trim().isEmpty()
                ? "Face registration failed. Please try again."
                : message.trim();

        showProfessionalDialog(
                DialogType.WARNING,
                "Face Registration Unsuccessful",
                safeMessage,
                "TRY AGAIN",
                this::resetRegistration,
                "CANCEL",
                () -> finish()
        );
    }

    /**
     * Reopens frame analysis after a failed capture or upload, once the dialog that follows is
     * closed. lastSpeechKey is kept, so recent prompts stay inside their cooldown.
     */
    private void resetUploadState() {
        uploading = false;
        completed = false;
        faceCentered = false;
        stableStartTime = 0;
    }

    /**
     * Also clears lastSpeechKey, so the next prompt is spoken even if its key was used within the
     * cooldown.
     */
    private void resetRegistration() {
        uploading = false;
        completed = false;
        faceCentered = false;
        stableStartTime = 0;
        lastSpeechKey = "";

        resetRegistrationUi();

        speak("Face registration will start again. Please center your face inside the oval, look directly at the front camera, and remain still.");
    }

    private void resetRegistrationUi() {
        updateUi(
                0,
                "Position Your Face",
                "Center your face inside the oval"
        );
    }

    /**
     * Can be called from any thread: the work is posted with runOnUiThread and skipped once the
     * activity is closing.
     */
    private void updateUi(
            int progress,
            String title,
            String subTitle
    ) {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }

            // Clamps to 0..100; for example, 120 shows as 100 percent.
            int safeProgress = Math.max(0, Math.min(100, progress));

            txtProgress.setText(safeProgress + "%");

            txtInstruction.setText(title);
            txtInstructionSub.setText(subTitle);

            if (faceProgressView != null) {
                faceProgressView.setProgress(safeProgress);
            }

            // Step label and colour bands: rejections at 0 to 30 fall in the first band, a new
            // stable run at 40 and scanning up to 74 in the second, 75 to 99 in the third, and
            // only 100 shows Face Captured.
            if (safeProgress < 40) {
                txtStep.setText("Position Face");
                txtProgress.setTextColor(Color.parseColor("#3B82F6"));
            } else if (safeProgress < 75) {
                txtStep.setText("Face Detected");
                txtProgress.setTextColor(Color.parseColor("#06B6D4"));
            } else if (safeProgress < 100) {
                txtStep.setText("Hold Still");
                txtProgress.setTextColor(Color.parseColor("#22C55E"));
            } else {
                txtStep.setText("Face Captured");
                txtProgress.setTextColor(Color.parseColor("#16A34A"));
            }
        });
    }

    /**
     * Always flushes the speech queue, so a new prompt cuts off the one being spoken.
     */
    private void speak(String message) {
        if (message == null || message.trim().isEmpty()) {
            return;
        }

        if (!textToSpeechReady || textToSpeech == null) {
            // Overwrites any earlier pending message.
            pendingSpeechMessage = message.trim();
            return;
        }

        pendingSpeechMessage = "";

        textToSpeech.speak(
                message.trim(),
                TextToSpeech.QUEUE_FLUSH,
                null,
                "employee_face_registration_voice"
        );
    }

    /**
     * Suppresses a repeat of the same key within SPEECH_COOLDOWN_MS. Rejections arrive on every
     * frame, so a persisting problem is spoken about once per cooldown. Example: too_far at 0 ms
     * is spoken, at 1000 ms it is skipped, and at 2500 ms it is spoken again. Any different key in
     * between lets the next too_far speak at once.
     */
    private void speakOnce(
            String key,
            String message
    ) {
        if (
                key == null
                        || key.trim().isEmpty()
                        || message == null
                        || message.trim().isEmpty()
        ) {
            return;
        }

        long currentTime = System.currentTimeMillis();

        if (
                key.equals(lastSpeechKey)
                        && currentTime - lastSpeechTime < SPEECH_COOLDOWN_MS
        ) {
            return;
        }

        // Recorded even when speak only parks the message, so the cooldown counts from the last
        // accepted prompt.
        lastSpeechKey = key;
        lastSpeechTime = currentTime;

        speak(message);
    }

    /**
     * Builds a non-cancelable card dialog in code with up to two buttons. Only one such dialog
     * exists at a time, and requests made while one is showing are dropped.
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
        if (dialogShowing || isFinishing() || isDestroyed()) {
            return;
        }

        // Set before posting to the UI thread, so a second request in the meantime is already
        // refused.
        dialogShowing = true;

        runOnUiThread(() -> {
            Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Not cancelable, so back presses and outside taps do not close it; only the buttons
            // do.
            dialog.setCancelable(false);

            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(dp(24), dp(24), dp(24), dp(22));

            GradientDrawable rootBackground = new GradientDrawable();
            rootBackground.setColor(Color.WHITE);
            rootBackground.setCornerRadius(dp(24));
            root.setBackground(rootBackground);

            TextView icon = new TextView(this);
            icon.setGravity(Gravity.CENTER);
            icon.setTextSize(30);
            icon.setTypeface(Typeface.DEFAULT_BOLD);
            icon.setText(getDialogIcon(type));
            icon.setTextColor(getDialogColor(type));

            GradientDrawable iconBackground = new GradientDrawable();
            iconBackground.setShape(GradientDrawable.OVAL);
            iconBackground.setColor(getDialogSoftColor(type));
            icon.setBackground(iconBackground);

            LinearLayout.LayoutParams iconParams =
                    new LinearLayout.LayoutParams(dp(72), dp(72));
            iconParams.gravity = Gravity.CENTER_HORIZONTAL;

            root.addView(icon, iconParams);

            TextView titleView = new TextView(this);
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

            TextView messageView = new TextView(this);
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

            LinearLayout buttonRow = new LinearLayout(this);
            buttonRow.setOrientation(LinearLayout.HORIZONTAL);
            buttonRow.setGravity(Gravity.CENTER);
            buttonRow.setPadding(0, dp(22), 0, 0);

            // The negative button is added first, so it sits on the start side of the row.
            if (negativeText != null && !negativeText.trim().isEmpty()) {
                Button negativeButton = createDialogButton(
                        negativeText,
                        Color.parseColor("#E2E8F0"),
                        Color.parseColor("#334155")
                );

                // Dismissing the dialog and clearing the flag before running the action lets the
                // action open a new dialog, as a failing startCamera retry does.
                negativeButton.setOnClickListener(view -> {
                    dialog.dismiss();
                    dialogShowing = false;

                    if (negativeAction != null) {
                        negativeAction.run();
                    }
                });

                // Zero width with weight 1 splits the row evenly when both buttons are present.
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

                positiveButton.setOnClickListener(view -> {
                    dialog.dismiss();
                    dialogShowing = false;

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

                // The gap between buttons is added only when both exist.
                if (negativeText != null && !negativeText.trim().isEmpty()) {
                    positiveParams.setMarginStart(dp(8));
                }

                buttonRow.addView(positiveButton, positiveParams);
            }

            // A dialog with neither label gets no button row.
            if (buttonRow.getChildCount() > 0) {
                root.addView(
                        buttonRow,
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                );
            }

            // Covers dismissals not made through the buttons, so the flag cannot stay set.
            dialog.setOnDismissListener(dismissedDialog -> dialogShowing = false);

            dialog.setContentView(root);

            Window window = dialog.getWindow();

            if (window != null) {
                // A transparent window background lets the rounded card shape show.
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.setDimAmount(0.68f);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }

            dialog.show();

            // The width is set after show to 88 percent of the screen; for example, 1080 px gives
            // 950 px.
            if (window != null) {
                int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.88f);

                window.setLayout(
                        width,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
            }
        });
    }

    /**
     * Builds a rounded button; removing the state list animator stops pressing from adding an
     * elevation shadow.
     */
    private Button createDialogButton(
            String text,
            int backgroundColor,
            int textColor
    ) {
        Button button = new Button(this);

        button.setText(text);
        button.setTextSize(12);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(textColor);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(12), 0, dp(12), 0);
        button.setStateListAnimator(null);

        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        background.setCornerRadius(dp(14));

        button.setBackground(background);

        return button;
    }

    /**
     * INFO and any unlisted value share the default branch, here and in the two colour helpers.
     */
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

    /**
     * Accent colour for the icon text and the positive button.
     */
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

    /**
     * Lighter fill drawn behind the icon.
     */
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
     * JPEG at quality 94. Returns null when compress reports failure or throws, which
     * captureAndEnroll treats the same as an empty result.
     */
    private byte[] bitmapToJpeg(Bitmap bitmap) {
        try {
            ByteArrayOutputStream outputStream =
                    new ByteArrayOutputStream();

            boolean compressed = bitmap.compress(
                    Bitmap.CompressFormat.JPEG,
                    94,
                    outputStream
            );

            if (!compressed) {
                outputStream.close();
                return null;
            }

            byte[] imageBytes =
                    outputStream.toByteArray();

            outputStream.close();

            return imageBytes;

        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Returns an empty string when there is no body; string() reads and closes the body, so call
     * it only once per response.
     */
    private String readResponseText(
            Response<ResponseBody> response
    ) throws Exception {
        ResponseBody responseBody;

        if (response.isSuccessful()) {
            responseBody = response.body();
        } else {
            responseBody = response.errorBody();
        }

        if (responseBody == null) {
            return "";
        }

        return responseBody.string();
    }

    /**
     * Returns the trimmed exception message, or the fallback when the message is null or blank.
     */
    private String safeMessage(
            Throwable throwable,
            String fallback
    ) {
        if (
                throwable == null
                        || throwable.getMessage() == null
                        || throwable.getMessage().trim().isEmpty()
        ) {
            return fallback;
        }

        return throwable.getMessage().trim();
    }

    /**
     * Converts density-independent pixels with rounding; at density 2.75, dp(24) gives 66 px.
     */
    private int dp(int value) {
        float density = getResources()
                .getDisplayMetrics()
                .density;

        return Math.round(value * density);
    }

    /**
     * Only the camera request is handled. A denied or cancelled request, which gives empty
     * results, shows a dialog whose CLOSE finishes the screen.
     */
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

        if (requestCode != CAMERA_PERMISSION_CODE) {
            return;
        }

        // Only the first result is checked, since only one permission was requested.
        if (
                grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            startCamera();
        } else {
            speak("Camera permission is required to register your face profile.");

            showProfessionalDialog(
                    DialogType.ERROR,
                    "Camera Permission Required",
                    "Camera permission is required to register your face profile.",
                    "CLOSE",
                    () -> finish(),
                    null,
                    null
            );
        }
    }

    /**
     * Releases in order: the upload is cancelled so its callbacks return early, and the analyzer
     * is detached before the camera is unbound. Then the executor, detector and speech engine are
     * shut down.
     */
    @Override
    protected void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);

        if (enrollFaceCall != null) {
            enrollFaceCall.cancel();
            enrollFaceCall = null;
        }

        if (imageAnalysis != null) {
            imageAnalysis.clearAnalyzer();
        }

        if (cameraProvider != null) {
            cameraProvider.unbindAll();
            cameraProvider = null;
        }

        if (cameraExecutor != null) {
            // shutdownNow interrupts a running analyze call; the detector is closed after that.
            cameraExecutor.shutdownNow();
            cameraExecutor = null;
        }

        if (faceDetector != null) {
            faceDetector.close();
            faceDetector = null;
        }

        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }

        super.onDestroy();
    }
}
