/*
 * Lets a signed-in employee scan a payment QR code with the back camera or pick one from the
 * gallery, has the server resolve it, and opens the matching payment screen. Camera frames go
 * through analyzeCameraFrame and gallery images through scanQrFromGallery. Both take scanLocked
 * before calling resolveScannedQr, which picks the employee or customer lookup by the code's
 * prefix. A good lookup starts the next activity and finishes this one. Failures go to
 * resetScanner, which releases the lock after a delay. Every request carries the token read in
 * onCreate, and callbacks run only while canHandle holds.
 */
package com.dorvizo.employee;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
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

public class EmployeeScanToPayActivity extends AppCompatActivity {

    /**
     * Matched in onRequestPermissionsResult; results for any other request code are ignored there.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 5001;

    private ImageView btnBack;
    private PreviewView previewView;
    private TextView txtScanStatus;
    private TextView btnUploadQr;
    private TextView btnMyQr;
    private View scanLoading;

    private MobileApi mobileApi;
    /**
     * Replaced in onCreate by the stored token; a blank stored value finishes the activity before
     * any request is built.
     */
    private String token = "";

    private ProcessCameraProvider cameraProvider;
    private BarcodeScanner barcodeScanner;
    private ExecutorService cameraExecutor;
    private ActivityResultLauncher<String> galleryLauncher;

    /**
     * This lock allows only one QR resolution at a time. The camera analyzer and the gallery path
     * take it with compareAndSet. resetScanner releases it after a delay, and onResume clears it
     * when no scan is running.
     */
    private final AtomicBoolean scanLocked = new AtomicBoolean(false);

    /**
     * The latest request of each kind, kept so a new lookup can cancel the previous one and
     * onDestroy can cancel both.
     */
    private Call<ResponseBody> employeeQrCall;
    private Call<ResponseBody> customerQrCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employee_scan_to_pay);

        // When this check finishes early, views, scanner and executor are never created, which is
        // why onDestroy null-checks them.
        token = getSharedPreferences("employee_app", MODE_PRIVATE)
                .getString("token", "");

        if (token.trim().isEmpty()) {
            Toast.makeText(this, "Employee session expired.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        mobileApi = ApiClient.getClient().create(MobileApi.class);

        bindViews();
        // The launcher must be registered before the activity is started, so this has to happen
        // during onCreate.
        setupGalleryLauncher();
        setupClicks();

        barcodeScanner = BarcodeScanning.getClient();
        // One thread runs the analyzer, so camera frames are handed to ML Kit one at a time and
        // off the main thread.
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

    private void setupClicks() {
        btnBack.setOnClickListener(v -> finish());

        btnMyQr.setOnClickListener(v -> {
            startActivity(new Intent(this, EmployeeMyQrActivity.class));
        });

        btnUploadQr.setOnClickListener(v -> {
            // Taps are ignored while a scan is being resolved; setResolvingState also disables the
            // button during lookups.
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
                    // The picker returns null when cancelled; nothing happens, and the lock is
                    // untouched because scanQrFromGallery is never entered.
                    if (uri != null) {
                        scanQrFromGallery(uri);
                    }
                }
        );
    }

    private void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            // The result arrives in onRequestPermissionsResult, which starts the camera on
            // approval.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        }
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

        // An empty result array, as for an interrupted request, counts as a denial; the camera
        // stays off but the gallery button still works.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            txtScanStatus.setText("Camera permission is required.");
            Toast.makeText(this, "Enable camera permission to scan QR.", Toast.LENGTH_LONG).show();
        }
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(this);

        // The listener runs on the main executor, so it can update views directly once the
        // provider is ready.
        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();

                Preview preview = new Preview.Builder()
                        .build();

                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                // Frames that arrive while the analyzer is busy are dropped, so they never pile up
                // behind a slow detection.
                ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();

                imageAnalysis.setAnalyzer(cameraExecutor, this::analyzeCameraFrame);

                // Clears any earlier bindings first, so a repeated startCamera call replaces the
                // use cases instead of adding to them.
                cameraProvider.unbindAll();
                cameraProvider.bindToLifecycle(
                        this,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        preview,
                        imageAnalysis
                );

                txtScanStatus.setText("Align an OCTA QR inside the frame.");
            } catch (Exception e) {
                txtScanStatus.setText("Unable to start camera.");
                Toast.makeText(this, "Camera error: " + safeMessage(e), Toast.LENGTH_LONG).show();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    @SuppressLint("UnsafeOptInUsageError")
    private void analyzeCameraFrame(ImageProxy imageProxy) {
        if (scanLocked.get()) {
            imageProxy.close();
            return;
        }

        if (imageProxy.getImage() == null) {
            imageProxy.close();
            return;
        }

        InputImage image = InputImage.fromMediaImage(
                imageProxy.getImage(),
                imageProxy.getImageInfo().getRotationDegrees()
        );

        // Detection is asynchronous, so the frame is closed in the complete listener, which runs
        // after success or failure.
        barcodeScanner.process(image)
                .addOnSuccessListener(barcodes -> {
                    // Checked again because the gallery path or an earlier frame may have taken
                    // the lock while this detection ran.
                    if (scanLocked.get()) {
                        return;
                    }

                    for (Barcode barcode : barcodes) {
                        String value = barcode.getRawValue();

                        if (value == null || value.trim().isEmpty()) {
                            continue;
                        }

                        // Only the callback that flips the lock from false to true starts a
                        // lookup; a loser drops its value.
                        if (scanLocked.compareAndSet(false, true)) {
                            resolveScannedQr(value.trim());
                        }

                        // Only the first non-blank code in a frame is considered, even when the
                        // lock was already taken.
                        break;
                    }
                })
                .addOnCompleteListener(task -> imageProxy.close());
    }

    private void scanQrFromGallery(Uri uri) {
        // Returns quietly if a camera scan already holds the lock; otherwise the lock stays held
        // until resetScanner or a finished lookup.
        if (!scanLocked.compareAndSet(false, true)) {
            return;
        }

        setResolvingState(true, "Reading QR image...");

        try {
            // Throws for an unreadable URI; the catch below reports it and releases the lock
            // through resetScanner.
            InputImage image = InputImage.fromFilePath(this, uri);

            barcodeScanner.process(image)
                    .addOnSuccessListener(barcodes -> {
                        String value = "";

                        for (Barcode barcode : barcodes) {
                            String raw = barcode.getRawValue();

                            if (raw != null && !raw.trim().isEmpty()) {
                                value = raw.trim();
                                break;
                            }
                        }

                        // Empty here means the image held no codes or only blank ones.
                        if (value.isEmpty()) {
                            resetScanner("No valid QR was found in the image.");
                            return;
                        }

                        resolveScannedQr(value);
                    })
                    .addOnFailureListener(e -> {
                        resetScanner("Unable to read QR image: " + safeMessage(e));
                    });
        } catch (Exception e) {
            resetScanner("Unable to open image: " + safeMessage(e));
        }
    }

    /**
     * Dispatches on a case-sensitive prefix and passes the whole trimmed value on; for example a
     * value beginning with the employee prefix goes to resolveEmployeeQr, while any other text
     * resets the scanner.
     */
    private void resolveScannedQr(String qrValue) {
        String clean = qrValue == null ? "" : qrValue.trim();

        if (clean.isEmpty()) {
            resetScanner("Empty QR value.");
            return;
        }

        if (clean.startsWith("OCTAFIBER|CUSTOMER|V1|")) {
            resolveCustomerQr(clean);
            return;
        }

        if (clean.startsWith("OCTAPAY|EMPLOYEE|V1|")) {
            resolveEmployeeQr(clean);
            return;
        }

        resetScanner("Unsupported OCTA QR.");
    }

    /**
     * Posts the raw QR as qr_value. Any parse error, or an exception thrown by handleEmployeeQr,
     * lands in the catch, which shows a generic message rather than the exception's own text.
     */
    private void resolveEmployeeQr(String qrValue) {
        setResolvingState(true, "Verifying employee OCTA QR...");

        Map<String, Object> body = new HashMap<>();
        body.put("qr_value", qrValue);

        // The cancelled call's callback then fails canHandle and is ignored, so only the newest
        // lookup updates the screen.
        cancelCall(employeeQrCall);

        employeeQrCall = mobileApi.resolveEmployeePaymentQr(bearerToken(), body);

        employeeQrCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Drops results for cancelled calls and results arriving after the activity
                // started finishing.
                if (!canHandle(call)) {
                    return;
                }

                try {
                    // A 401 is checked before parsing, so any error body ends the screen instead
                    // of resetting the scanner.
                    if (response.code() == 401) {
                        Toast.makeText(EmployeeScanToPayActivity.this, "Session expired. Please login again.", Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }

                    // getResponseText also reads error bodies, so a server JSON error such as
                    // success false with a message is shown to the user; a non-JSON body throws
                    // and reaches the catch.
                    JSONObject json = new JSONObject(getResponseText(response));

                    // A missing success field counts as failure.
                    if (!json.optBoolean("success", false)) {
                        resetScanner(json.optString("message", "Invalid employee OCTA QR."));
                        return;
                    }

                    JSONObject data = json.optJSONObject("data");
                    handleEmployeeQr(data);

                } catch (Exception e) {
                    resetScanner("Invalid employee QR response.");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!canHandle(call)) {
                    return;
                }

                resetScanner("Employee QR verification failed: " + safeMessage(t));
            }
        });
    }

    /**
     * Needs a positive employee id and a non-blank payment token; a missing id defaults to 0 and
     * throws. Other fields fall back to defaults. On success the send screen is started and this
     * one finishes, so the lock is never released.
     */
    private void handleEmployeeQr(JSONObject data) throws Exception {
        if (data == null) {
            throw new Exception("Recipient information is missing.");
        }

        int employeeId = data.optInt("recipient_employee_id", 0);
        String employeeNo = data.optString("recipient_employee_no", "");
        String employeeName = data.optString("recipient_name", "Employee");
        String photo = data.optString("recipient_photo", "");
        String companyName = data.optString("company_name", "");
        String branchName = data.optString("branch_name", "");
        String paymentToken = data.optString("payment_token", "");

        if (employeeId <= 0 || paymentToken.trim().isEmpty()) {
            throw new Exception("Invalid recipient information.");
        }

        setResolvingState(false, "Employee QR verified.");

        Intent intent = new Intent(this, EmployeeSendMoneyActivity.class);
        intent.putExtra("scan_to_pay", true);
        intent.putExtra("recipient_employee_id", employeeId);
        intent.putExtra("recipient_employee_no", employeeNo);
        intent.putExtra("recipient_name", employeeName);
        intent.putExtra("recipient_photo", photo);
        intent.putExtra("company_name", companyName);
        intent.putExtra("branch_name", branchName);
        intent.putExtra("payment_token", paymentToken);
        startActivity(intent);

        finish();
    }

    /**
     * Mirrors the employee lookup with its own call field, endpoint and messages.
     */
    private void resolveCustomerQr(String qrValue) {
        setResolvingState(true, "Verifying customer OCTA QR...");

        Map<String, Object> body = new HashMap<>();
        body.put("qr_value", qrValue);

        cancelCall(customerQrCall);

        customerQrCall = mobileApi.resolveCustomerPaymentQrForEmployee(
                bearerToken(),
                body
        );

        customerQrCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!canHandle(call)) {
                    return;
                }

                try {
                    if (response.code() == 401) {
                        Toast.makeText(
                                EmployeeScanToPayActivity.this,
                                "Employee session expired. Please login again.",
                                Toast.LENGTH_LONG
                        ).show();

                        finish();
                        return;
                    }

                    JSONObject json = new JSONObject(getResponseText(response));

                    if (!json.optBoolean("success", false)) {
                        resetScanner(json.optString("message", "Invalid customer OCTA QR."));
                        return;
                    }

                    JSONObject data = json.optJSONObject("data");
                    handleCustomerQr(data);

                } catch (Exception e) {
                    resetScanner("Invalid customer QR response.");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!canHandle(call)) {
                    return;
                }

                resetScanner("Customer QR verification failed: " + safeMessage(t));
            }
        });
    }

    /**
     * Same checks as handleEmployeeQr: a missing or zero customer id, or a blank token, throws so
     * the caller resets the scanner.
     */
    private void handleCustomerQr(JSONObject data) throws Exception {
        if (data == null) {
            throw new Exception("Customer information is missing.");
        }

        int customerId = data.optInt("recipient_customer_id", 0);
        String customerNo = data.optString("recipient_customer_no", "");
        String customerName = data.optString("recipient_name", "Customer");
        String paymentToken = data.optString("payment_token", "");

        if (customerId <= 0 || paymentToken.trim().isEmpty()) {
            throw new Exception("Invalid customer information.");
        }

        setResolvingState(false, "Customer QR verified.");

        Intent intent = new Intent(this, EmployeePayCustomerActivity.class);
        intent.putExtra("scan_to_pay", true);
        intent.putExtra("recipient_customer_id", customerId);
        intent.putExtra("recipient_customer_no", customerNo);
        intent.putExtra("recipient_name", customerName);
        intent.putExtra("payment_token", paymentToken);
        startActivity(intent);

        finish();
    }

    /**
     * Loading hides at once, but the lock is only released 1800 ms later on the main thread, so
     * frames in that window are dropped and a code still in view is not looked up again
     * immediately.
     */
    private void resetScanner(String message) {
        setResolvingState(false, message);

        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

        previewView.postDelayed(() -> {
            scanLocked.set(false);
            txtScanStatus.setText("Align an OCTA QR inside the frame.");
        }, 1800);
    }

    /**
     * The loading view's visibility doubles as the in-progress signal that onResume reads.
     */
    private void setResolvingState(boolean loading, String message) {
        scanLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
        txtScanStatus.setText(message);
        btnUploadQr.setEnabled(!loading);
        btnMyQr.setEnabled(!loading);
        btnUploadQr.setAlpha(loading ? 0.5f : 1f);
        btnMyQr.setAlpha(loading ? 0.5f : 1f);
    }

    private String bearerToken() {
        return "Bearer " + token;
    }

    /**
     * Reads the success body, else the error body; either can be read only once. With neither, it
     * returns a success-false JSON so callers show "Empty server response".
     */
    private String getResponseText(Response<ResponseBody> response) throws IOException {
        if (response.isSuccessful() && response.body() != null) {
            return response.body().string();
        }

        if (response.errorBody() != null) {
            return response.errorBody().string();
        }

        return "{\"success\":false,\"message\":\"Empty server response\"}";
    }

    /**
     * A null call, a cancelled call, or a finishing or destroyed activity means the result is
     * ignored.
     */
    private boolean canHandle(Call<ResponseBody> call) {
        return call != null && !call.isCanceled() && !isFinishing() && !isDestroyed();
    }

    /**
     * No-op for null or already-cancelled calls.
     */
    private void cancelCall(Call<ResponseBody> call) {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    /**
     * Falls back to "Unknown error" for a null throwable or a null or blank message, so toasts
     * never end in an empty reason.
     */
    private String safeMessage(Throwable throwable) {
        if (throwable == null || throwable.getMessage() == null || throwable.getMessage().trim().isEmpty()) {
            return "Unknown error";
        }

        return throwable.getMessage().trim();
    }

    /**
     * Returning to this screen re-enables scanning, including after a failure whose delayed reset
     * has not run yet. A gallery read or lookup still running (the loading view shows), as when
     * the picker's result has just arrived, keeps its lock and state.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (scanLoading != null && scanLoading.getVisibility() == View.VISIBLE) {
            return;
        }

        scanLocked.set(false);

        if (txtScanStatus != null) {
            txtScanStatus.setText("Align an OCTA QR inside the frame.");
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelled calls report through onFailure, where canHandle rejects them; then the camera
        // is released, the scanner closed and the analyzer thread stopped.
        cancelCall(employeeQrCall);
        cancelCall(customerQrCall);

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
