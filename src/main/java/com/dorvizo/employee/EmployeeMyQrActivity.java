/*
 * Shows the signed-in employee's payment QR code. It reads a saved token, fetches the QR data over
 * the network, draws the payload as a QR bitmap with a logo in the middle, and lets the user share
 * that image as a PNG. onCreate checks the token first, then binds views, wires clicks and starts
 * the load, in that order, because the click handlers and the load use the bound views. A
 * successful response fills qrPayload, paymentUrl, shareText and qrBitmap, which sharePaymentQr
 * later reads. qrCall holds the latest request, and canHandle drops callbacks from cancelled calls
 * or from a closing screen.
 */
package com.dorvizo.employee;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EmployeeMyQrActivity extends AppCompatActivity {

    private MobileApi mobileApi;

    /**
     * These start as empty strings and are later set with optString defaults of "", so the trim()
     * checks on them need no null guard.
     */
    private String token = "";
    private String qrPayload = "";
    private String paymentUrl = "";
    private String shareText = "";

    /**
     * Finished QR with the logo drawn on it. The same bitmap is shown on screen and written out
     * when sharing, and it is replaced on each successful load.
     */
    private Bitmap qrBitmap;
    /**
     * Latest request, kept so that a refresh or onDestroy can cancel it.
     */
    private Call<ResponseBody> qrCall;

    private ImageButton btnBack;
    private ImageView imgPaymentQr;
    private ProgressBar progressQr;

    private TextView txtEmployeeName;
    private TextView txtEmployeeNo;
    private TextView txtQrStatus;
    private TextView btnShareQr;
    private TextView btnRefreshQr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employee_my_qr);

        // The empty default means a missing token fails the check below.
        token = getSharedPreferences("employee_app", MODE_PRIVATE).getString("token", "");

        // A whitespace-only token counts as missing. The method returns before any view is bound
        // or any request is sent.
        if (token.trim().isEmpty()) {
            Toast.makeText(this, "Employee session expired.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        mobileApi = ApiClient.getClient().create(MobileApi.class);
        bindViews();
        setupClicks();
        loadMyPaymentQr();
    }

    private void bindViews() {
        btnBack = findViewById(R.id.btnBack);
        imgPaymentQr = findViewById(R.id.imgPaymentQr);
        progressQr = findViewById(R.id.progressQr);

        txtEmployeeName = findViewById(R.id.txtEmployeeName);
        txtEmployeeNo = findViewById(R.id.txtEmployeeNo);
        txtQrStatus = findViewById(R.id.txtQrStatus);

        btnShareQr = findViewById(R.id.btnShareQr);
        btnRefreshQr = findViewById(R.id.btnRefreshQr);
    }

    private void setupClicks() {
        btnBack.setOnClickListener(v -> finish());
        btnRefreshQr.setOnClickListener(v -> loadMyPaymentQr());
        btnShareQr.setOnClickListener(v -> sharePaymentQr());
    }

    /**
     * INVISIBLE, unlike GONE, keeps the image's space in the layout. Disabling share and refresh
     * stops them from firing while a request is running.
     */
    private void setLoading(boolean loading) {
        progressQr.setVisibility(loading ? View.VISIBLE : View.GONE);
        imgPaymentQr.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);

        btnShareQr.setEnabled(!loading);
        btnRefreshQr.setEnabled(!loading);

        btnShareQr.setAlpha(loading ? 0.5f : 1f);
        btnRefreshQr.setAlpha(loading ? 0.5f : 1f);
    }

    private void loadMyPaymentQr() {
        setLoading(true);
        txtQrStatus.setText("Loading your secure payment QR...");

        // Cancelling the previous call makes canHandle reject its callback, so an older response
        // cannot overwrite a newer one.
        cancelCall(qrCall);

        qrCall = mobileApi.getEmployeePaymentQr(bearerToken());
        qrCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!canHandle(call)) return;

                try {
                    // A 401 is checked before the body is parsed, so one whose body is not JSON
                    // still ends in the session-expired branch.
                    if (response.code() == 401) {
                        setLoading(false);
                        txtQrStatus.setText("Session expired.");
                        Toast.makeText(
                                EmployeeMyQrActivity.this,
                                "Session expired. Please login again.",
                                Toast.LENGTH_LONG
                        ).show();
                        finish();
                        return;
                    }

                    // For a non-2xx code this returns the error body, so a JSON error from the
                    // server still shows its own message through the success check below.
                    String body = getResponseText(response);
                    JSONObject root = new JSONObject(body);

                    // A missing success field counts as failure.
                    if (!root.optBoolean("success", false)) {
                        setLoading(false);
                        txtQrStatus.setText(root.optString(
                                "message",
                                "Unable to load payment QR."
                        ));
                        return;
                    }

                    JSONObject data = root.optJSONObject("data");

                    if (data == null) {
                        // This goes to the catch below, whose toast shows "QR data missing.".
                        throw new Exception("QR data missing.");
                    }

                    qrPayload = data.optString("qr_payload", "");
                    paymentUrl = data.optString("payment_url", "");
                    shareText = data.optString("share_text", "");

                    // Produces a 900 by 900 pixel image. An empty qr_payload makes the ZXing
                    // encode throw, which also lands in the catch.
                    qrBitmap = generateQrBitmap(qrPayload, 900);

                    txtEmployeeName.setText(
                            data.optString("employee_name", "Employee")
                    );

                    txtEmployeeNo.setText(
                            data.optString("employee_no", "Employee")
                    );

                    imgPaymentQr.setImageBitmap(qrBitmap);
                    txtQrStatus.setText("Show or share this QR to receive money.");
                    setLoading(false);

                } catch (Exception e) {
                    setLoading(false);
                    txtQrStatus.setText("Unable to load QR.");
                    Toast.makeText(
                            EmployeeMyQrActivity.this,
                            e.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                // Retrofit also calls onFailure for cancelled calls, and canHandle filters those
                // out.
                if (!canHandle(call)) return;

                setLoading(false);
                txtQrStatus.setText("Connection error.");

                Toast.makeText(
                        EmployeeMyQrActivity.this,
                        safeMessage(throwable),
                        Toast.LENGTH_LONG
                ).show();
            }
        });
    }

    /**
     * Encodes the payload into a size-by-size bit matrix, turns each cell into a black or white
     * pixel, writes all pixels in one setPixels call, and then overlays the logo if the resource
     * decodes.
     */
    private Bitmap generateQrBitmap(String payload, int size) throws WriterException {
        QRCodeWriter writer = new QRCodeWriter();

        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

        // High error correction so the centered logo overlay stays scannable
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        // A quiet zone one module wide around the code.
        hints.put(EncodeHintType.MARGIN, 1);

        BitMatrix matrix = writer.encode(
                payload,
                BarcodeFormat.QR_CODE,
                size,
                size,
                hints
        );

        Bitmap qr = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // Row-major layout: the pixel at (x, y) sits at y * size + x. With a size of 900, point
        // (10, 2) is index 1810.
        int[] pixels = new int[size * size];

        for (int y = 0; y < size; y++) {
            int offset = y * size;
            for (int x = 0; x < size; x++) {
                pixels[offset + x] = matrix.get(x, y)
                        ? Color.BLACK
                        : Color.WHITE;
            }
        }

        qr.setPixels(pixels, 0, size, 0, 0, size, size);

        Bitmap appIcon = BitmapFactory.decodeResource(
                getResources(),
                R.drawable.ic_qr_logo
        );

        // decodeResource returns null when it cannot decode, and then the plain QR is used.
        if (appIcon == null) {
            return qr;
        }

        return addLogoToQr(qr, appIcon);
    }

    /**
     * Draws a white rounded square and then the scaled logo at the centre of a mutable copy of the
     * QR.
     */
    private Bitmap addLogoToQr(Bitmap qr, Bitmap logo) {
        if (qr == null || logo == null) {
            return qr;
        }

        // The copy must be mutable for Canvas, and it leaves the passed-in qr untouched.
        Bitmap finalBitmap = qr.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(finalBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        int qrSize = Math.min(finalBitmap.getWidth(), finalBitmap.getHeight());

        // Logo takes 15% of the QR side.
        int logoSize = Math.round(qrSize * 0.15f);

        // Worked example with a 900 pixel QR: logoSize is 135, padding is 20, and left/top is 450
        // - 67.5 = 382.5. The white square runs from 362.5 to 537.5, 175 pixels wide, with a
        // corner radius of 27.
        int padding = Math.round(logoSize * 0.15f);

        float centerX = finalBitmap.getWidth() / 2f;
        float centerY = finalBitmap.getHeight() / 2f;

        float left = centerX - (logoSize / 2f);
        float top = centerY - (logoSize / 2f);

        RectF bgRect = new RectF(
                left - padding,
                top - padding,
                left + logoSize + padding,
                top + logoSize + padding
        );

        paint.setColor(Color.WHITE);

        float radius = logoSize * 0.20f;

        canvas.drawRoundRect(
                bgRect,
                radius,
                radius,
                paint
        );

        Bitmap scaledLogo = Bitmap.createScaledBitmap(
                logo,
                logoSize,
                logoSize,
                true
        );

        canvas.drawBitmap(
                scaledLogo,
                left,
                top,
                paint
        );

        // createScaledBitmap can return the source itself when the size already matches. The
        // identity check stops the caller's logo from being recycled.
        if (scaledLogo != logo && !scaledLogo.isRecycled()) {
            scaledLogo.recycle();
        }

        return finalBitmap;
    }

    private void sharePaymentQr() {
        // Before the first successful load the bitmap is null and the payload is empty, so sharing
        // only shows this toast.
        if (qrBitmap == null || qrPayload.trim().isEmpty()) {
            Toast.makeText(
                    this,
                    "Payment QR is not ready.",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        try {
            File dir = new File(getCacheDir(), "shared_qr");
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // The name is fixed, so each share overwrites the previous file.
            File file = new File(dir, "octa_employee_payment_qr.png");

            FileOutputStream outputStream = new FileOutputStream(file);
            qrBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();

            // The authority must match a FileProvider whose paths cover the shared_qr cache
            // folder. Otherwise getUriForFile throws and the catch shows the error.
            Uri uri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".provider",
                    file
            );

            // The server's share_text is used when it is non-blank. Otherwise a default line is
            // used, with paymentUrl added after a blank line when one was returned.
            String text = shareText == null ? "" : shareText.trim();

            if (text.isEmpty()) {
                text = "Scan my employee payment QR to send money.";

                if (!paymentUrl.trim().isEmpty()) {
                    text += "\n\n" + paymentUrl;
                }
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            // Lets the app picked from the chooser read the content URI of the PNG.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(Intent.createChooser(intent, "Share My Payment QR"));

        } catch (Exception e) {
            Toast.makeText(
                    this,
                    "Unable to share QR: " + safeMessage(e),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private String bearerToken() {
        return "Bearer " + token;
    }

    /**
     * string() consumes the body, so this must run only once per response.
     */
    private String getResponseText(Response<ResponseBody> response) throws IOException {
        if (response.isSuccessful() && response.body() != null) {
            return response.body().string();
        }

        if (response.errorBody() != null) {
            return response.errorBody().string();
        }

        // This fallback parses to success false, so the caller shows its default failure message.
        return "{\"success\":false}";
    }

    /**
     * False when the call was cancelled or the activity is finishing or destroyed, so late
     * callbacks never touch views that are going away.
     */
    private boolean canHandle(Call<ResponseBody> call) {
        return call != null
                && !call.isCanceled()
                && !isFinishing()
                && !isDestroyed();
    }

    private void cancelCall(Call<ResponseBody> call) {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    private String safeMessage(Throwable throwable) {
        if (throwable == null || throwable.getMessage() == null) {
            return "Unknown error";
        }

        return throwable.getMessage();
    }

    @Override
    protected void onDestroy() {
        // Cancels before super so that the pending request's callback is rejected by canHandle.
        cancelCall(qrCall);
        super.onDestroy();
    }
}
