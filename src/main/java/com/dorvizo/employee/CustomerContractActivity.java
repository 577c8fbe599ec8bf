/*
 * Shows a customer's service agreement and collects their consent and a drawn signature. onCreate
 * reads the saved login token, and loadContract fetches the contract. The response switches the
 * screen between an unsigned view (HTML in a WebView, a checkbox and a signature pad) and a signed
 * view, depending on whether a PDF path came back. submitAgreement posts the signature as a PNG
 * data URI along with the name and HTML kept from the last load, and on success it reloads so the
 * signed view appears. Each request is held in a field so a newer request or onDestroy can cancel
 * it, and canHandle drops callbacks for cancelled calls or a closing activity.
 */
package com.dorvizo.employee;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CustomerContractActivity extends AppCompatActivity {

    private Button btnBack;
    private Button btnAgree;
    private Button btnClearSignature;
    private Button btnViewPdf;
    private Button btnDownloadPdf;

    private TextView txtTitle;
    private TextView txtStatus;
    private TextView txtSignedText;

    private WebView webContract;

    private LinearLayout unsignedWrap;
    private LinearLayout signedWrap;
    private LinearLayout signatureBox;

    private CheckBox chkAgree;

    private SignatureView signatureView;

    private MobileApi mobileApi;
    /**
     * Bearer token sent with each request; if it is blank, loadContract stops with a toast and
     * nothing loads.
     */
    private String token = "";
    /**
     * Raw HTML from the last successful load; it is both shown in the WebView and sent back
     * unchanged in the agreement body.
     */
    private String contractHtml = "";
    /**
     * Server path or absolute URL of the signed PDF; a non-empty value marks the contract as
     * signed and is what openPdf opens.
     */
    private String contractPdfPath = "";
    /**
     * Sent as signed_by_name, taken from customer.full_name, or "Customer" when the customer
     * object is absent.
     */
    private String signedByName = "";

    /**
     * The latest call of each kind, kept so it can be cancelled when replaced or when the activity
     * is destroyed.
     */
    private Call<ResponseBody> contractCall;
    private Call<ResponseBody> agreementCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_contract);

        SharedPreferences prefs = getSharedPreferences("employee_app", MODE_PRIVATE);
        // The customer token wins over the generic one; if neither is saved, the token stays
        // empty.
        token = prefs.getString("customer_token", prefs.getString("token", ""));
        mobileApi = ApiClient.getClient().create(MobileApi.class);

        // Views must be bound before listeners are set and before loadContract's callback writes
        // to them.
        bindViews();
        setupClicks();
        loadContract();
    }

    private void bindViews() {
        btnBack = findViewById(R.id.btnBack);
        btnAgree = findViewById(R.id.btnAgree);
        btnClearSignature = findViewById(R.id.btnClearSignature);
        btnViewPdf = findViewById(R.id.btnViewPdf);
        btnDownloadPdf = findViewById(R.id.btnDownloadPdf);

        txtTitle = findViewById(R.id.txtTitle);
        txtStatus = findViewById(R.id.txtStatus);
        txtSignedText = findViewById(R.id.txtSignedText);
        webContract = findViewById(R.id.webContract);

        unsignedWrap = findViewById(R.id.unsignedWrap);
        signedWrap = findViewById(R.id.signedWrap);
        signatureBox = findViewById(R.id.signatureBox);

        chkAgree = findViewById(R.id.chkAgree);

        // The pad is built in code and added to the layout's container, full width and 150 pixels
        // tall.
        signatureView = new SignatureView(this);
        signatureBox.addView(signatureView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                150
        ));

        // Starts disabled; the checkbox listener then mirrors the checked state onto the button.
        btnAgree.setEnabled(false);
    }

    private void setupClicks() {
        btnBack.setOnClickListener(v -> finish());

        btnClearSignature.setOnClickListener(v -> signatureView.clear());

        chkAgree.setOnCheckedChangeListener((buttonView, isChecked) ->
                btnAgree.setEnabled(isChecked)
        );

        btnAgree.setOnClickListener(v -> submitAgreement());

        btnViewPdf.setOnClickListener(v -> openPdf(false));
        btnDownloadPdf.setOnClickListener(v -> openPdf(true));
    }

    private void loadContract() {
        if (token.trim().isEmpty()) {
            Toast.makeText(this, "Login token is missing.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Cancelling the previous load makes its callback see isCanceled(), so canHandle ignores
        // it and only the newest response updates the screen.
        cancelCall(contractCall);
        contractCall = mobileApi.getCustomerContract("Bearer " + token);

        contractCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!canHandle(call)) {
                    return;
                }

                try {
                    // Error bodies are parsed too, so a server message inside a failed HTTP
                    // response can still reach the toast.
                    String responseText = getResponseText(response);
                    JSONObject json = new JSONObject(responseText);

                    // A missing success field counts as a failure.
                    if (!json.optBoolean("success", false)) {
                        Toast.makeText(CustomerContractActivity.this,
                                json.optString("message", "Contract failed."),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    JSONObject customer = json.optJSONObject("customer");
                    signedByName = customer != null
                            ? customer.optString("full_name", "Customer")
                            : "Customer";

                    String title = cleanText(json.optString("title", "Service Agreement"));
                    contractHtml = json.optString("content", "");
                    JSONObject contract = json.optJSONObject("contract");
                    // If the contract object is absent, the path is empty and the unsigned view is
                    // shown.
                    contractPdfPath = contract != null
                            ? contract.optString("contract_pdf_path", "")
                            : "";

                    txtTitle.setText(title.isEmpty() ? "Service Agreement" : title);

                    // A stored PDF means the contract has already been signed.
                    boolean isSigned = !contractPdfPath.trim().isEmpty();

                    if (isSigned) {
                        showSigned(contract);
                    } else {
                        showUnsigned(contractHtml);
                    }
                } catch (Exception e) {
                    Toast.makeText(CustomerContractActivity.this,
                            "Invalid contract response.",
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!canHandle(call)) {
                    return;
                }

                Toast.makeText(CustomerContractActivity.this,
                        "Unable to load contract.",
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showUnsigned(String html) {
        signedWrap.setVisibility(View.GONE);
        unsignedWrap.setVisibility(View.VISIBLE);

        txtStatus.setText("Unsigned");
        // Resets the checkbox and pad so a reload starts a fresh signing attempt; unticking a
        // ticked box also disables the button through the listener.
        chkAgree.setChecked(false);
        signatureView.clear();

        // Using the API base URL as the page base lets relative links and images in the contract
        // HTML resolve against the server.
        webContract.loadDataWithBaseURL(
                ApiClient.getBaseUrl(),
                html == null ? "" : html,
                "text/html",
                "UTF-8",
                null
        );
    }

    private void showSigned(JSONObject contract) {
        unsignedWrap.setVisibility(View.GONE);
        signedWrap.setVisibility(View.VISIBLE);

        txtStatus.setText("Signed");

        String signedAt = contract != null ? contract.optString("signed_at", "") : "";
        String msg = "Your service agreement has been signed successfully.";

        // signed_at is shown exactly as the server sent it, with no date formatting.
        if (!signedAt.trim().isEmpty()) {
            msg += "\nSigned at: " + signedAt;
        }

        txtSignedText.setText(msg);
    }

    private void submitAgreement() {
        // The button is enabled by the checkbox alone, so the signature check here is the only
        // thing that stops an empty pad from being submitted.
        if (!chkAgree.isChecked()) {
            Toast.makeText(this, "Please agree to the terms first.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!signatureView.hasSignature()) {
            Toast.makeText(this, "Please draw your signature first.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disables the button while the request runs, which blocks a second submission.
        setSubmitting(true);

        Map<String, Object> body = new HashMap<>();
        // If the pad has not been laid out (zero width or height), this sends an empty string.
        body.put("signature", signatureView.toBase64());
        body.put("signed_by_name", signedByName);
        body.put("contract_html", contractHtml);

        // Replaces any pending submission; the cancelled call's callback is skipped by canHandle.
        cancelCall(agreementCall);
        agreementCall = mobileApi.submitCustomerContractAgreement("Bearer " + token, body);
        agreementCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!canHandle(call)) {
                    return;
                }

                // Runs before parsing so the button recovers even when the response cannot be
                // read.
                setSubmitting(false);

                try {
                    String responseText = getResponseText(response);
                    JSONObject json = new JSONObject(responseText);
                    // Accepts either flag: success is used when present, otherwise ok, otherwise
                    // false. For example, {"ok":true} counts as success, while
                    // {"success":false,"ok":true} does not.
                    boolean success = json.optBoolean("success", json.optBoolean("ok", false));

                    if (success) {
                        Toast.makeText(CustomerContractActivity.this,
                                "Contract signed successfully.",
                                Toast.LENGTH_LONG).show();
                        // Reloading fetches the stored PDF path, which switches the screen to the
                        // signed view.
                        loadContract();
                    } else {
                        Toast.makeText(CustomerContractActivity.this,
                                json.optString("message", "Failed to sign contract."),
                                Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(CustomerContractActivity.this,
                            "Invalid contract submission response.",
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!canHandle(call)) {
                    return;
                }

                setSubmitting(false);
                Toast.makeText(CustomerContractActivity.this,
                        "Unable to submit contract.",
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setSubmitting(boolean submitting) {
        // When submitting ends, the button is enabled again only if the box is still ticked.
        btnAgree.setEnabled(!submitting && chkAgree.isChecked());
        btnAgree.setText(submitting ? "Submitting..." : "I Agree");
    }

    private void openPdf(boolean download) {
        if (contractPdfPath == null || contractPdfPath.trim().isEmpty()) {
            Toast.makeText(this, "No PDF found.", Toast.LENGTH_SHORT).show();
            return;
        }

        String pdfUrl = buildAbsoluteUrl(contractPdfPath);

        try {
            // Hands the URL to whatever app handles ACTION_VIEW; if no app can, startActivity
            // throws and the toast is shown.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pdfUrl));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Unable to open PDF.", Toast.LENGTH_SHORT).show();
        }
    }

    private String buildAbsoluteUrl(String path) {
        if (path == null || path.trim().isEmpty()) {
            return "";
        }

        String value = path.trim();

        if (value.startsWith("http://") || value.startsWith("https://")) {
            return value;
        }

        if (value.startsWith("/")) {
            value = value.substring(1);
        }

        return ApiClient.getBaseUrl() + value;
    }

    /**
     * Strips tags and decodes entities, e.g. "<b>A &amp; B</b> " gives "A & B"; an empty result
     * falls back to the default title.
     */
    private String cleanText(String raw) {
        if (raw == null) {
            return "";
        }

        return Html.fromHtml(raw, Html.FROM_HTML_MODE_LEGACY)
                .toString()
                .trim();
    }

    /**
     * Returns the body text on success, otherwise the error body, otherwise a built-in failure
     * JSON, so callers always have something to parse. string() consumes the body, so each
     * response can be read only once.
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
     * True only for a live, uncancelled call while the activity is still running; Retrofit reports
     * a cancellation through onFailure, and this check filters it out.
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

    @Override
    protected void onDestroy() {
        // Cancelling here keeps late callbacks from touching views of a destroyed activity.
        cancelCall(contractCall);
        cancelCall(agreementCall);

        if (webContract != null) {
            webContract.stopLoading();
            // The WebView is stopped and destroyed before super.onDestroy runs.
            webContract.destroy();
        }

        super.onDestroy();
    }

    /**
     * Touch-drawn signature pad: all strokes build up in a single Path, drawn as a black
     * round-capped line on white.
     */
    public static class SignatureView extends View {
        private final Paint paint = new Paint();
        private final Path path = new Path();
        private boolean signed = false;

        public SignatureView(Context context) {
            this(context, null);
        }

        public SignatureView(Context context, AttributeSet attrs) {
            super(context, attrs);

            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(5f);

            setBackgroundColor(Color.WHITE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            // Each ACTION_DOWN starts a new sub-path, so separate strokes are not joined.
            // Returning true on DOWN is what lets the view receive the MOVE and UP events that
            // follow.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(x, y);
                    // A single tap counts as a signature, even with no movement.
                    signed = true;
                    invalidate();
                    return true;

                case MotionEvent.ACTION_MOVE:
                    path.lineTo(x, y);
                    invalidate();
                    return true;

                case MotionEvent.ACTION_UP:
                    invalidate();
                    return true;

                default:
                    return false;
            }
        }

        /**
         * Clears the path and the flag together so hasSignature always matches what is drawn.
         */
        public void clear() {
            path.reset();
            signed = false;
            invalidate();
        }

        public boolean hasSignature() {
            return signed;
        }

        /**
         * Gives the same result as toBase64.
         */
        public String getBase64Png() {
            return toBase64();
        }

        /**
         * Renders the view at its current size into a bitmap and returns a PNG data URI; a zero
         * size gives an empty string. The quality value of 100 has no effect, because PNG is
         * lossless.
         */
        public String toBase64() {
            if (getWidth() <= 0 || getHeight() <= 0) {
                return "";
            }

            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // draw() paints the white background and the path exactly as they appear on screen.
            draw(canvas);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

            String base64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
            // The encoded bytes are already in the stream, so the bitmap can be released before
            // returning.
            bitmap.recycle();

            return "data:image/png;base64," + base64;
        }
    }
}
