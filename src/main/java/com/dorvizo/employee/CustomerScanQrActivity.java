/*
 * Lets a customer scan a payment QR with the back camera or pick one from the gallery, checks it
 * with the server, and opens CustomerSendMoneyActivity for the recipient. Camera frames go through
 * ML Kit on a single-thread executor. The first non-blank raw value claims scanLocked and is
 * passed to resolveScannedQr, as is the first value read from a gallery image. resolveScannedQr
 * chooses the employee or customer endpoint by prefix and posts the value with the bearer token.
 * On success with data it passes the recipient fields as extras and finishes; rejections and
 * errors go through resetScanner, except a 401, which finishes the screen.
 */
package com.dorvizo.employee;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CustomerScanQrActivity extends AppCompatActivity {

    /**
     * Request code checked in onRequestPermissionsResult, so results of other permission requests
     * are ignored.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 5101;

    /**
     * Created only after the token check in onCreate, so it stays null on a screen that finished
     * early.
     */
    private MobileApi mobileApi;

    /**
     * Read in onCreate from "customer_token", falling back to "token" and then to an empty string.
     * A blank value finishes the screen before any view or camera setup.
     */
    private String token = "";

    private ImageView btnBack;
    private PreviewView previewView;
    private TextView txtScanStatus;
    private TextView btnUploadQr;
    private TextView btnMyQr;
    private View scanLoading;

    /**
     * Shared by camera frames and gallery images; closed in onDestroy.
     */
    private BarcodeScanner barcodeScanner;

    /**
     * The analyzer runs on this one thread; it is shut down in onDestroy.
     */
    private ExecutorService cameraExecutor;

    /**
     * Kept so onDestroy can unbind the camera use cases; stays null if the provider future never
     * completed.
     */
    private ProcessCameraProvider cameraProvider;

    /**
     * The most recent lookup. It is cancelled before a new one replaces it and in onDestroy, and
     * its callbacks ignore cancelled calls.
     */
    private Call<ResponseBody> resolveCall;

    /**
     * Registered in onCreate, because AndroidX requires result launchers to be registered before
     * the activity is started.
     */
    private ActivityResultLauncher<String> galleryLauncher;

    /**
     * True from the moment a frame or gallery image claims a QR until resetScanner's delayed
     * release or an onResume with no scan running. It is set only through compareAndSet, so two
     * frames cannot both start a lookup.
     */
    private final AtomicBoolean scanLocked = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_customer_scan_qr);

        // The prefs lookup nests two reads. With no "customer_token" but a "token" of "abc", token
        // becomes "abc"; with neither key, it becomes "" and the screen closes.
        SharedPreferences prefs = getSharedPreferences("employee_app", MODE_PRIVATE);

        token = prefs.getString(
                "customer_token",
                prefs.getString("token", "")
        );

        // On this early return the remaining fields stay null, which the null checks in onResume
        // and onDestroy rely on.
        if (token.trim().isEmpty()) {
            Toast.makeText(
                    this,
                    "Customer session expired.",
                    Toast.LENGTH_LONG
            ).show();

            finish();
            return;
        }

        mobileApi = ApiClient.getClient().create(MobileApi.class);

        // Views are bound before the launcher and the click handlers, because both use the view
        // fields.
        bindViews();
        setupGalleryLauncher();
        setupClicks();

        // The scanner and executor must exist before checkCameraPermission, because startCamera
        // may run at once and passes cameraExecutor to the analyzer.
        barcodeScanner = BarcodeScanning.getClient();
        cameraExecutor = Executors.newSingleThreadExecutor();

        checkCameraPermission();
    }

    private void bindViews() {
        btnBack = findViewById(R.id.btnBack);
        previewView = findViewById(R.id.previewView);
        txtScanStatus = findViewById(R.id.txtScanStatus);
        btnUploadQr = findViewById(R.id.btnUploadQr);
        btnMyQr = findViewById(R.id.btnMyQr);
        scanLoading = findViewById(R.id.scanLoading);
    }

    /**
     * Each of the three handlers ignores taps while scanLocked is set. This blocks navigation and
     * the picker during a lookup and during resetScanner's 1800 ms delay.
     */
    private void setupClicks() {
        btnBack.setOnClickListener(v -> {
            if (scanLocked.get()) {
                return;
            }

            finish();
        });

        btnMyQr.setOnClickListener(v -> {
            if (scanLocked.get()) {
                return;
            }

            startActivity(new Intent(this, CustomerMyQrActivity.class));
        });

        btnUploadQr.setOnClickListener(v -> {
            if (scanLocked.get()) {
                return;
            }

            galleryLauncher.launch("image/*");
        });
    }

    private void setupGalleryLauncher() {
        galleryLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                uri -> {
                    // GetContent delivers a null Uri when the user leaves the picker without
                    // choosing a file.
                    if (uri == null) {
                        return;
                    }

                    scanQrFromGallery(uri);
                }
        );
    }

    /**
     * When permission is already granted the camera starts directly. Otherwise the result arrives
     * in onRequestPermissionsResult.
     */
    private void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
            return;
        }

        requestPermissions(
                new String[]{Manifest.permission.CAMERA},
                CAMERA_PERMISSION_REQUEST
        );
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != CAMERA_PERMISSION_REQUEST) {
            return;
        }

        // An empty result array, as from an interrupted request, counts as a denial. After a
        // denial the camera is not requested again, but gallery upload still works.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
            return;
        }

        txtScanStatus.setText("Camera permission is required.");

        Toast.makeText(
                this,
                "Enable camera permission to scan an OCTA QR.",
                Toast.LENGTH_LONG
        ).show();
    }

    /**
     * The listener runs on the main executor, so it can update txtScanStatus and show toasts
     * directly.
     */
    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(this);

        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();

                Preview preview = new Preview.Builder()
                        .build();

                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                // KEEP_ONLY_LATEST drops frames that arrive while one is still being analyzed,
                // keeping only the newest.
                ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(
                                ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST
                        )
                        .build();

                imageAnalysis.setAnalyzer(
                        cameraExecutor,
                        this::analyzeCameraFrame
                );

                // unbindAll before binding keeps a repeated startCamera from binding the use cases
                // twice to this lifecycle.
                cameraProvider.unbindAll();

                cameraProvider.bindToLifecycle(
                        this,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        preview,
                        imageAnalysis
                );

                txtScanStatus.setText("Align the OCTA QR inside the frame.");

            } catch (Exception e) {
                // Any failure while getting the provider or binding ends up here; the gallery path
                // still works without the camera.
                txtScanStatus.setText("Unable to start camera.");

                Toast.makeText(
                        this,
                        "Camera error: " + safeMessage(e),
                        Toast.LENGTH_LONG
                ).show();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Runs on cameraExecutor. Every path must close imageProxy, since CameraX delivers no further
     * frames until the current one is closed.
     */
    private void analyzeCameraFrame(ImageProxy imageProxy) {
        if (scanLocked.get()) {
            imageProxy.close();
            return;
        }

        if (imageProxy.getImage() == null) {
            imageProxy.close();
            return;
        }

        // The proxy stays open until the onCompleteListener below fires, because ML Kit reads the
        // media image asynchronously.
        InputImage image = InputImage.fromMediaImage(
                imageProxy.getImage(),
                imageProxy.getImageInfo().getRotationDegrees()
        );

        barcodeScanner.process(image)
                .addOnSuccessListener(barcodes -> {
                    // Checked again because another frame or a gallery image may have claimed the
                    // lock while this frame was processed.
                    if (scanLocked.get()) {
                        return;
                    }

                    // Only the first non-blank value in a frame is tried. For values ["",
                    // "OCTAPAY|EMPLOYEE|V1|x"], the blank is skipped and the second is resolved.
                    // The loop breaks even when compareAndSet fails, so a frame never starts two
                    // lookups.
                    for (Barcode barcode : barcodes) {
                        String rawValue = barcode.getRawValue();

                        if (rawValue == null || rawValue.trim().isEmpty()) {
                            continue;
                        }

                        if (scanLocked.compareAndSet(false, true)) {
                            resolveScannedQr(rawValue.trim());
                        }

                        break;
                    }
                })
                .addOnCompleteListener(task -> imageProxy.close());
    }

    private void scanQrFromGallery(Uri uri) {
        // The lock is claimed before reading. A picked image that arrives while a camera lookup
        // holds the lock is dropped without a message.
        if (!scanLocked.compareAndSet(false, true)) {
            return;
        }

        // Shows the loading view, which onResume reads as "scan running" when the picker result
        // arrives just before resume.
        setResolvingState(true, "Reading QR image...");

        try {
            // fromFilePath can throw an IOException for an unreadable Uri; the catch below handles
            // it.
            InputImage image = InputImage.fromFilePath(this, uri);

            barcodeScanner.process(image)
                    .addOnSuccessListener(barcodes -> {
                        String rawValue = "";

                        for (Barcode barcode : barcodes) {
                            String value = barcode.getRawValue();

                            if (value != null && !value.trim().isEmpty()) {
                                rawValue = value.trim();
                                break;
                            }
                        }

                        // Covers both no barcodes and only blank values; either way the lock is
                        // released after resetScanner's delay.
                        if (rawValue.isEmpty()) {
                            resetScanner("No valid QR was found in the image.");
                            return;
                        }

                        resolveScannedQr(rawValue);
                    })
                    .addOnFailureListener(error -> {
                        resetScanner(
                                "Unable to read QR image: "
                                        + safeMessage(error)
                        );
                    });

        } catch (Exception e) {
            resetScanner(
                    "Unable to open image: "
                            + safeMessage(e)
            );
        }
    }

    private void resolveScannedQr(String qrValue) {
        // Trimmed again because the method checks its own input. A null or blank value resets
        // instead of calling the server.
        String cleanQrValue = qrValue == null
                ? ""
                : qrValue.trim();

        if (cleanQrValue.isEmpty()) {
            resetScanner("Empty QR value.");
            return;
        }

        Map<String, Object> body = new HashMap<>();
        body.put("qr_value", cleanQrValue);

        Call<ResponseBody> call;
        // The prefix chooses the endpoint. "OCTAPAY|EMPLOYEE|V1|..." goes to
        // resolveEmployeePaymentQr, "OCTAFIBER|CUSTOMER|V1|..." goes to resolveCustomerPaymentQr,
        // and anything else is rejected. employeeQr is kept so the callback opens the matching
        // screen.
        boolean employeeQr = cleanQrValue.startsWith("OCTAPAY|EMPLOYEE|V1|");

        if (employeeQr) {
            setResolvingState(
                    true,
                    "Verifying employee QR..."
            );

            call = mobileApi.resolveEmployeePaymentQr(
                    bearerToken(),
                    body
            );
        } else if (cleanQrValue.startsWith("OCTAFIBER|CUSTOMER|V1|")) {
            setResolvingState(
                    true,
                    "Verifying payment QR..."
            );

            call = mobileApi.resolveCustomerPaymentQr(
                    bearerToken(),
                    body
            );
        } else {
            // An unknown prefix never reaches the server; the lock is released after the reset
            // delay.
            resetScanner("Unsupported OCTA QR.");
            return;
        }

        // Any earlier call is cancelled before the field is replaced, so its callback is dropped
        // by canHandle or by the isCanceled check in onFailure.
        cancelResolveCall();

        resolveCall = call;

        resolveCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(
                    Call<ResponseBody> call,
                    Response<ResponseBody> response
            ) {
                // Ignores responses for cancelled calls and responses that arrive after the screen
                // has started to finish.
                if (!canHandle(call)) {
                    return;
                }

                try {
                    // A 401 closes the screen without releasing the lock, so no further scan
                    // starts meanwhile.
                    if (response.code() == 401) {
                        setResolvingState(false, "Session expired.");

                        Toast.makeText(
                                CustomerScanQrActivity.this,
                                "Session expired. Please login again.",
                                Toast.LENGTH_LONG
                        ).show();

                        finish();
                        return;
                    }

                    String responseText = getResponseText(response);
                    // Parsing comes before the other status checks, so a non-JSON body of any
                    // status but 401 lands in the catch and resets the scanner.
                    JSONObject json = new JSONObject(responseText);

                    // A non-2xx status or a "success" flag that is missing or false is rejected.
                    // The server's "message" is shown, or "Invalid OCTA QR." when it is absent.
                    if (!response.isSuccessful()
                            || !json.optBoolean("success", false)) {
                        resetScanner(
                                json.optString(
                                        "message",
                                        "Invalid OCTA QR."
                                )
                        );

                        return;
                    }

                    JSONObject data = json.optJSONObject("data");

                    // A success response without a "data" object is treated as a failed lookup.
                    if (data == null) {
                        resetScanner(
                                "QR recipient information is missing."
                        );

                        return;
                    }

                    if (employeeQr) {
                        openEmployeePayment(data);
                    } else {
                        openCustomerPayment(data);
                    }

                } catch (Exception e) {
                    // Catches JSON parse errors, body read failures, and errors from the
                    // open*Payment methods.
                    resetScanner(
                            "QR verification failed: "
                                    + safeMessage(e)
                    );
                }
            }

            @Override
            public void onFailure(
                    Call<ResponseBody> call,
                    Throwable t
            ) {
                // Ignores failures after the screen has started to finish, and failures caused by
                // cancelResolveCall, which Retrofit also reports through onFailure. Neither should
                // show a toast.
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                if (call.isCanceled()) {
                    return;
                }

                resetScanner(
                        "QR verification failed: "
                                + safeMessage(t)
                );
            }
        });
    }

    /**
     * Builds the extras for a customer recipient. A missing id reads as 0 and a missing token as
     * "", and either one is rejected. A missing name becomes "Customer".
     */
    private void openCustomerPayment(JSONObject data) {
        int recipientCustomerId = data.optInt(
                "recipient_customer_id",
                0
        );

        String recipientCustomerNo = data.optString(
                "recipient_customer_no",
                ""
        );

        String recipientName = data.optString(
                "recipient_name",
                "Customer"
        );

        String recipientStatus = data.optString(
                "recipient_status",
                ""
        );

        String paymentToken = data.optString(
                "payment_token",
                ""
        );

        if (recipientCustomerId <= 0
                || paymentToken.trim().isEmpty()) {
            resetScanner("Invalid customer information.");
            return;
        }

        // The loading state is kept on purpose. The screen finishes right after startActivity, so
        // the lock is never released on this path.
        setResolvingState(true, "Opening payment...");

        Intent intent = new Intent(
                this,
                CustomerSendMoneyActivity.class
        );

        intent.putExtra(
                "recipient_customer_id",
                recipientCustomerId
        );

        intent.putExtra(
                "recipient_customer_no",
                recipientCustomerNo
        );

        intent.putExtra(
                "recipient_name",
                recipientName
        );

        intent.putExtra(
                "recipient_status",
                recipientStatus
        );

        intent.putExtra(
                "payment_token",
                paymentToken
        );

        startActivity(intent);

        finish();
    }

    /**
     * Same as openCustomerPayment, but with employee fields and the default name "Employee". Both
     * methods open CustomerSendMoneyActivity; the id extra key ("recipient_employee_id" or
     * "recipient_customer_id") tells the two kinds apart.
     */
    private void openEmployeePayment(JSONObject data) {
        int recipientEmployeeId = data.optInt(
                "recipient_employee_id",
                0
        );

        String recipientEmployeeNo = data.optString(
                "recipient_employee_no",
                ""
        );

        String recipientName = data.optString(
                "recipient_name",
                "Employee"
        );

        String recipientPhoto = data.optString(
                "recipient_photo",
                ""
        );

        String position = data.optString(
                "position",
                ""
        );

        String companyName = data.optString(
                "company_name",
                ""
        );

        String branchName = data.optString(
                "branch_name",
                ""
        );

        String employmentStatus = data.optString(
                "employment_status",
                ""
        );

        String paymentToken = data.optString(
                "payment_token",
                ""
        );

        // A missing id reads as 0 and a missing token as "", and either one is rejected here.
        if (recipientEmployeeId <= 0
                || paymentToken.trim().isEmpty()) {
            resetScanner("Invalid employee information.");
            return;
        }

        setResolvingState(true, "Opening payment...");

        Intent intent = new Intent(
                this,
                CustomerSendMoneyActivity.class
        );

        intent.putExtra(
                "recipient_employee_id",
                recipientEmployeeId
        );

        intent.putExtra(
                "recipient_employee_no",
                recipientEmployeeNo
        );

        intent.putExtra(
                "recipient_name",
                recipientName
        );

        intent.putExtra(
                "recipient_photo",
                recipientPhoto
        );

        intent.putExtra(
                "position",
                position
        );

        intent.putExtra(
                "company_name",
                companyName
        );

        intent.putExtra(
                "branch_name",
                branchName
        );

        intent.putExtra(
                "employment_status",
                employmentStatus
        );

        intent.putExtra(
                "payment_token",
                paymentToken
        );

        startActivity(intent);

        finish();
    }

    /**
     * The loading view's visibility doubles as the "scan running" flag that onResume reads. Only
     * upload and My QR are disabled; back stays enabled, and its handler checks scanLocked
     * instead.
     */
    private void setResolvingState(
            boolean loading,
            String message
    ) {
        scanLoading.setVisibility(
                loading ? View.VISIBLE : View.GONE
        );

        txtScanStatus.setText(message);

        btnUploadQr.setEnabled(!loading);
        btnMyQr.setEnabled(!loading);

        btnUploadQr.setAlpha(loading ? 0.50f : 1f);
        btnMyQr.setAlpha(loading ? 0.50f : 1f);
    }

    /**
     * The UI is reset at once, but scanLocked stays set for 1800 ms. During that time camera
     * frames keep being dropped, so a code still in view is not sent again immediately.
     */
    private void resetScanner(String message) {
        setResolvingState(false, message);

        Toast.makeText(
                CustomerScanQrActivity.this,
                message,
                Toast.LENGTH_LONG
        ).show();

        previewView.postDelayed(() -> {
            // The delayed release is skipped once the screen is finishing or destroyed.
            if (isFinishing() || isDestroyed()) {
                return;
            }

            scanLocked.set(false);

            txtScanStatus.setText(
                    "Align the QR inside the frame."
            );
        }, 1800);
    }

    /**
     * A successful body is returned as is; otherwise the error body is returned. If neither
     * exists, a fallback JSON makes onResponse report "Empty server response". Each body is read
     * only once, by string().
     */
    private String getResponseText(
            Response<ResponseBody> response
    ) throws IOException {
        if (response.isSuccessful()
                && response.body() != null) {
            return response.body().string();
        }

        if (response.errorBody() != null) {
            return response.errorBody().string();
        }

        return "{"
                + "\"success\":false,"
                + "\"message\":\"Empty server response\""
                + "}";
    }

    /**
     * Produces the Authorization value, for example "Bearer abc" for token "abc".
     */
    private String bearerToken() {
        return "Bearer " + token;
    }

    /**
     * A call is handled only if it exists, was not cancelled, and the screen is still live.
     */
    private boolean canHandle(Call<ResponseBody> call) {
        return call != null
                && !call.isCanceled()
                && !isFinishing()
                && !isDestroyed();
    }

    private void cancelResolveCall() {
        if (resolveCall != null && !resolveCall.isCanceled()) {
            resolveCall.cancel();
        }
    }

    /**
     * Gives a non-blank message for toasts. A message of "  timeout " becomes "timeout"; a null
     * throwable, or a null or blank message, gives "Unknown error".
     */
    private String safeMessage(Throwable throwable) {
        if (throwable != null
                && throwable.getMessage() != null
                && !throwable.getMessage().trim().isEmpty()) {
            return throwable.getMessage().trim();
        }

        return "Unknown error";
    }

    /**
     * Runs after onCreate and on every return, for example from CustomerMyQrActivity. It clears
     * the lock and restores the idle UI, unless a gallery read or lookup is still running (the
     * loading view shows), as when the picker's result has just arrived.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Skipped when onCreate already finished the screen for a missing token, or while a scan
        // runs.
        if (isFinishing() || previewView == null || scanLoading.getVisibility() == View.VISIBLE) {
            return;
        }

        // resetScanner hides the loading view at once, so a resume within its 1800 ms delay frees
        // the lock early.
        scanLocked.set(false);

        setResolvingState(
                false,
                "Align the QR inside the frame."
        );
    }

    @Override
    protected void onDestroy() {
        // The pending call is cancelled first, so its callback does nothing. The null checks cover
        // a screen that finished in onCreate and a camera provider that was never obtained.
        cancelResolveCall();

        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }

        if (barcodeScanner != null) {
            barcodeScanner.close();
        }

        if (cameraExecutor != null) {
            cameraExecutor.shutdown();
        }

        super.onDestroy();
    }
}
