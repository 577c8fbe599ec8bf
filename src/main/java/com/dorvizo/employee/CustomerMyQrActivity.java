/*
 * Shows the signed-in customer's payment QR code and lets them refresh or share it. onCreate reads
 * the saved token and, when one exists, calls loadMyPaymentQr. That method's Retrofit callback
 * parses the JSON reply, stores the payload, URL and share text in fields, and renders the image
 * through generateQrBitmap and addLogoToQr. sharePaymentQr reads those same fields later, so
 * sharing works only after a load has succeeded. qrCall holds the one request in flight: a refresh
 * cancels it, canHandle makes cancelled or late callbacks do nothing, and onDestroy cancels it and
 * frees the bitmap.
 */
package com.dorvizo.employee;

import android.content.Intent;
import android.content.SharedPreferences;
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

public class CustomerMyQrActivity extends AppCompatActivity {

    private MobileApi mobileApi;

    private ImageButton btnBack;
    private ImageView imgPaymentQr;
    private ProgressBar progressQr;
    private TextView txtCustomerName;
    private TextView txtCustomerNo;
    private TextView txtQrStatus;

    private TextView btnShareQr;
    private TextView btnRefreshQr;

    /**
     * Bearer token read from preferences in onCreate; a blank value closes the screen before any
     * request is made.
     */
    private String token = "";
    /**
     * Last successful server values; they are replaced together only after a response carries a
     * non-blank qr_payload, so a failed refresh leaves the earlier QR shareable.
     */
    private String qrPayload = "";
    private String paymentUrl = "";
    private String shareText = "";
    /**
     * Rendered QR with logo, shown in imgPaymentQr and compressed to PNG when sharing; recycled in
     * onDestroy.
     */
    private Bitmap qrBitmap;

    /**
     * Current request, kept so a refresh or onDestroy can cancel it.
     */
    private Call<ResponseBody> qrCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_my_qr);

        SharedPreferences sp = getSharedPreferences("employee_app", MODE_PRIVATE);
        // Prefers the customer-specific token, falls back to the generic "token" key, then to an
        // empty string.
        token = sp.getString("customer_token", sp.getString("token", ""));

        mobileApi = ApiClient.getClient().create(MobileApi.class);

        // Views are bound and listeners set before the token check, so the early finish() below
        // runs on a fully built layout.
        bindViews();
        setupClicks();

        if (token.trim().isEmpty()) {
            Toast.makeText(this, "Customer session expired.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        loadMyPaymentQr();
    }

    private void bindViews() {
        btnBack = findViewById(R.id.btnBack);
        imgPaymentQr = findViewById(R.id.imgPaymentQr);
        progressQr = findViewById(R.id.progressQr);
        txtCustomerName = findViewById(R.id.txtCustomerName);
        txtCustomerNo = findViewById(R.id.txtCustomerNo);
        txtQrStatus = findViewById(R.id.txtQrStatus);

        btnShareQr = findViewById(R.id.btnShareQr);
        btnRefreshQr = findViewById(R.id.btnRefreshQr);
    }

    private void setupClicks() {
        btnBack.setOnClickListener(v -> finish());

        btnRefreshQr.setOnClickListener(v -> loadMyPaymentQr());

        btnShareQr.setOnClickListener(v -> sharePaymentQr());
    }

    private void setLoading(boolean loading) {
        progressQr.setVisibility(loading ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the image's space, so the layout does not jump while
        // the spinner shows.
        imgPaymentQr.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);

        // Both buttons are disabled during a load, which blocks a second refresh or a share while
        // the fields may be changing.
        btnShareQr.setEnabled(!loading);
        btnRefreshQr.setEnabled(!loading);

        btnShareQr.setAlpha(loading ? 0.5f : 1f);
        btnRefreshQr.setAlpha(loading ? 0.5f : 1f);
    }

    private void loadMyPaymentQr() {
        setLoading(true);
        txtQrStatus.setText("Loading your secure OCTA QR...");

        // Cancelling the previous call makes its callback fail canHandle, so only the newest
        // response can update the screen.
        if (qrCall != null) {
            qrCall.cancel();
        }

        qrCall = mobileApi.getCustomerPaymentQr("Bearer " + token);

        qrCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!canHandle(call)) return;

                try {
                    // The 401 check runs before the body is read; the screen closes so the user
                    // can sign in again.
                    if (response.code() == 401) {
                        setLoading(false);
                        txtQrStatus.setText("Session expired.");
                        Toast.makeText(CustomerMyQrActivity.this,
                                "Session expired. Please login again.",
                                Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }

                    // For other non-2xx codes the error body is parsed as well, so a server
                    // "message" still reaches the user.
                    String responseText = getResponseText(response);
                    JSONObject json = new JSONObject(responseText);

                    if (!json.optBoolean("success", false)) {
                        String message = json.optString("message", "Unable to load OCTA QR.");
                        showQrError(message);
                        return;
                    }

                    JSONObject data = json.optJSONObject("data");

                    if (data == null) {
                        showQrError("Invalid OCTA QR response: data is missing.");
                        return;
                    }

                    String name = data.optString("customer_name", "Customer");
                    String number = data.optString("customer_no", "");

                    String loadedQrPayload = data.optString("qr_payload", "");
                    String loadedPaymentUrl = data.optString("payment_url", "");
                    String loadedShareText = data.optString("share_text", "");

                    // Keep the previous QR data when the response has no payload
                    if (loadedQrPayload.trim().isEmpty()) {
                        showQrError("QR payload is missing.");
                        return;
                    }

                    qrPayload = loadedQrPayload;
                    paymentUrl = loadedPaymentUrl;
                    shareText = loadedShareText;

                    // The image is a 900 px square; an encoding failure throws WriterException,
                    // which the catch below shows as "QR error: ...".
                    qrBitmap = generateQrBitmap(qrPayload, 900);

                    txtCustomerName.setText(name);
                    txtCustomerNo.setText(number.trim().isEmpty() ? "OCTA customer account" : number);

                    imgPaymentQr.setImageBitmap(qrBitmap);
                    txtQrStatus.setText("Show or share your OCTA QR to receive payments.");

                    setLoading(false);

                } catch (Exception e) {
                    // JSON parse errors, body read failures and encoding errors all end here, with
                    // the loading state cleared.
                    showQrError("QR error: " + safeMessage(e));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!canHandle(call)) return;

                // Retrofit also calls this on cancellation, and canHandle filters that case out
                // first.
                showQrError("Unable to connect to server.");
            }
        });
    }

    /**
     * Shared end point for every failed load: the message goes to the status line and a toast, and
     * setLoading(false) makes the previous image visible again.
     */
    private void showQrError(String message) {
        setLoading(false);
        txtQrStatus.setText(message);
        Toast.makeText(CustomerMyQrActivity.this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Encodes text with error correction level H, which can recover roughly 30% of damaged
     * codewords, so the centre logo added later does not stop scanning. ZXing returns a size×size
     * matrix, and its modules are copied into a black-and-white bitmap. If the logo resource
     * cannot be decoded, the plain code is returned.
     */
    private Bitmap generateQrBitmap(String text, int size) throws WriterException {
        QRCodeWriter writer = new QRCodeWriter();

        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        // Uses a quiet zone of one module instead of ZXing's default four, so more of the 900 px
        // goes to the code itself.
        hints.put(EncodeHintType.MARGIN, 1);

        BitMatrix matrix = writer.encode(text, BarcodeFormat.QR_CODE, size, size, hints);

        Bitmap plainQr = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // Row-major buffer (index = y * size + x), written in one setPixels call instead of one
        // setPixel call per pixel.
        int[] pixels = new int[size * size];

        for (int y = 0; y < size; y++) {
            int offset = y * size;
            for (int x = 0; x < size; x++) {
                pixels[offset + x] = matrix.get(x, y)
                        ? Color.BLACK
                        : Color.WHITE;
            }
        }

        plainQr.setPixels(pixels, 0, size, 0, 0, size, size);

        Bitmap appIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_qr_logo);

        if (appIcon == null) {
            return plainQr;
        }

        return addLogoToQr(plainQr, appIcon);
    }

    /**
     * Draws the logo on a white rounded square at the centre of a copy of the QR. For size 900:
     * logoSize = round(135.0) = 135 and padding = round(20.25) = 20, so the logo spans 382.5–517.5
     * and the white box 362.5–537.5 on each axis, about 3.8% of the image. The input QR and the
     * scaled logo are recycled, so callers must use only the returned bitmap.
     */
    private Bitmap addLogoToQr(Bitmap qrBitmap, Bitmap logoBitmap) {
        if (qrBitmap == null || logoBitmap == null) {
            return qrBitmap;
        }

        // A mutable copy is needed because a Canvas can only draw into a mutable bitmap.
        Bitmap output = qrBitmap.copy(Bitmap.Config.ARGB_8888, true);

        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        int qrSize = Math.min(output.getWidth(), output.getHeight());

        int logoSize = Math.round(qrSize * 0.15f);
        int logoBgPadding = Math.round(logoSize * 0.15f);

        float centerX = output.getWidth() / 2f;
        float centerY = output.getHeight() / 2f;

        float logoLeft = centerX - logoSize / 2f;
        float logoTop = centerY - logoSize / 2f;

        RectF bgRect = new RectF(
                logoLeft - logoBgPadding,
                logoTop - logoBgPadding,
                logoLeft + logoSize + logoBgPadding,
                logoTop + logoSize + logoBgPadding
        );

        paint.setColor(Color.WHITE);
        // The corner radius is 20% of the logo side, which is 27 px at size 900.
        canvas.drawRoundRect(bgRect, logoSize * 0.20f, logoSize * 0.20f, paint);

        Bitmap scaledLogo = Bitmap.createScaledBitmap(
                logoBitmap,
                logoSize,
                logoSize,
                true
        );

        canvas.drawBitmap(scaledLogo, logoLeft, logoTop, paint);

        // createScaledBitmap can return the source itself when no scaling is needed, so only a new
        // bitmap is recycled.
        if (scaledLogo != logoBitmap && !scaledLogo.isRecycled()) {
            scaledLogo.recycle();
        }

        // The plain QR from generateQrBitmap is no longer needed once it has been copied.
        if (output != qrBitmap && !qrBitmap.isRecycled()) {
            qrBitmap.recycle();
        }

        return output;
    }

    private void sharePaymentQr() {
        if (qrBitmap == null || qrPayload.trim().isEmpty()) {
            Toast.makeText(this, "OCTA QR is not ready.", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            File shareDir = new File(getCacheDir(), "shared_qr");

            if (!shareDir.exists() && !shareDir.mkdirs()) {
                throw new IOException("Unable to create share folder.");
            }

            // The file name is fixed, so each share overwrites the previous image instead of
            // filling the cache.
            File imageFile = new File(shareDir, "octa-customer-identity-qr.png");

            try (FileOutputStream out = new FileOutputStream(imageFile)) {
                boolean saved = qrBitmap.compress(
                        Bitmap.CompressFormat.PNG,
                        100,
                        out
                );

                if (!saved) {
                    throw new IOException("Unable to save QR image.");
                }

                out.flush();
            }

            // The authority is the package name plus ".provider"; getUriForFile throws
            // IllegalArgumentException unless a matching provider exposes this cache folder, and
            // the catch below turns that into a toast.
            Uri imageUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".provider",
                    imageFile
            );

            String finalShareText = shareText == null ? "" : shareText.trim();

            // The server's share_text wins; only when it is blank is a default sentence used, with
            // the payment URL appended after a blank line when one exists.
            if (finalShareText.isEmpty()) {
                finalShareText = "Scan my OCTA QR to view and pay my account.";

                if (paymentUrl != null && !paymentUrl.trim().isEmpty()) {
                    finalShareText += "\n\n" + paymentUrl;
                }
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            intent.putExtra(Intent.EXTRA_TEXT, finalShareText);
            // Lets the receiving app read the content URI without the file being made public.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(Intent.createChooser(intent, "Share My OCTA QR"));

        } catch (Exception e) {
            Toast.makeText(this,
                    "Unable to share QR: " + safeMessage(e),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the body for 2xx replies and the error body otherwise, so both go through the same
     * JSON parsing. If neither exists, it returns a JSON failure object, which the caller reads as
     * success=false with "Empty server response". Reading a body consumes it, so this is called
     * once per response.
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
     * Ensures toasts get non-empty text: a null or blank exception message becomes "Unknown
     * error.".
     */
    private String safeMessage(Throwable throwable) {
        if (throwable.getMessage() == null || throwable.getMessage().trim().isEmpty()) {
            return "Unknown error.";
        }

        return throwable.getMessage();
    }

    /**
     * A callback proceeds only if its call was not cancelled (by a refresh or onDestroy) and the
     * activity is still alive, so views are never touched after the screen closes.
     */
    private boolean canHandle(Call<ResponseBody> call) {
        return call != null
                && !call.isCanceled()
                && !isFinishing()
                && !isDestroyed();
    }

    @Override
    protected void onDestroy() {
        if (qrCall != null && !qrCall.isCanceled()) {
            qrCall.cancel();
        }

        // Frees the pixel memory of the shown QR; the field is set to null so nothing later reads
        // a recycled bitmap.
        if (qrBitmap != null && !qrBitmap.isRecycled()) {
            qrBitmap.recycle();
            qrBitmap = null;
        }

        super.onDestroy();
    }
}
