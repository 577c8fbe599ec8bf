/*
 * Runs a customer wallet top-up screen with two paths: redeeming a code plus amount behind a
 * locally generated captcha, or paying an amount by QR in a modal dialog. In the QR path, the
 * amount is checked and the dialog opens. The dialog then fetches payment sources into a spinner
 * whose row 0 is a placeholder. Picking a source shows its QR and asks the server to create a
 * top-up, whose ID then drives a 120-second countdown and a 3-second status poll. A MATCHED status
 * ends in a timed success sequence and `finish()`, while expiry or Cancel sends a cancel request.
 * Every request is stored in a field, cancelled before it is reused, and its callback is dropped
 * by `canHandle` once cancelled or once the activity is closing.
 */
package com.dorvizo.employee;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CustomerTopupActivity extends AppCompatActivity {

    /**
     * Read from preferences in `onCreate` and sent as a Bearer header. A blank value stops both
     * top-up paths before any request is made.
     */
    private String token = "";
    /**
     * Holds the six characters currently shown in `txtCaptcha`. The user's answer is compared with
     * it after trimming and upper-casing.
     */
    private String captchaCode = "";
    /**
     * Is 0 when the preference is absent. The direct top-up path refuses to start while it is 0 or
     * less.
     */
    private int customerId = 0;
    /**
     * Holds the server ID of the pending direct top-up, with 0 meaning none. It is set from the
     * create response and reset to 0 when the dialog opens, when a cancel is sent and when a
     * payment matches, so a later Cancel or expiry sends nothing.
     */
    private int currentTopupId = 0;
    /**
     * Becomes true once a source is picked and blocks further spinner picks, so one dialog creates
     * at most one active top-up. Every failure path of the create request sets it back to false.
     */
    private boolean paymentRequestStarted = false;

    private MobileApi mobileApi;

    private Button btnBack;
    private Button btnRedeem;
    private Button btnDirectTopup;
    private Button btnRefreshCaptcha;

    private EditText etCode;
    private EditText etAmount;
    private EditText etCaptcha;

    private TextView txtCaptcha;
    private TextView txtStatus;

    private AlertDialog activePaymentDialog;

    /**
     * Each request kind keeps its last call so a new request of the same kind can cancel the
     * previous one, and `onDestroy` can cancel all of them. Cancelled calls are then ignored by
     * `canHandle`.
     */
    private Call<ResponseBody> redeemCall;
    private Call<ResponseBody> paymentOptionsCall;
    private Call<ResponseBody> createTopupCall;
    private Call<ResponseBody> statusCall;
    private Call<ResponseBody> cancelTopupCall;

    /**
     * Index 0 is always the placeholder row, and the real sources follow it. The same list
     * instance is handed to the adapter, so clearing or refilling it changes what the spinner
     * shows.
     */
    private final ArrayList<PaymentQr> paymentOptions = new ArrayList<>();
    private final DecimalFormat moneyFormat = new DecimalFormat("#,##0.00");

    /**
     * The two handlers are separate so `countdownHandler` can be cleared completely without
     * touching the polling and success steps posted on `payHandler`.
     */
    private final Handler payHandler = new Handler(Looper.getMainLooper());
    private final Handler countdownHandler = new Handler(Looper.getMainLooper());

    private Runnable countdownRunnable;
    private Runnable pollingRunnable;

    /**
     * Represents one spinner row. `source` is the upper-cased code sent to the server, and both
     * URLs are absolute or empty after `buildAbsoluteUrl`.
     */
    static class PaymentQr {
        final String name;
        final String source;
        final String logoUrl;
        final String qrUrl;

        PaymentQr(String name, String source, String logoUrl, String qrUrl) {
            this.name = name;
            this.source = source;
            this.logoUrl = logoUrl;
            this.qrUrl = qrUrl;
        }
    }

    /**
     * Builds every row in code on each call, without reusing `convertView`. Row 0 shows
     * placeholder text, and each other row shows only its logo image, not its name.
     */
    class PaymentMethodAdapter extends BaseAdapter {

        private final Context context;
        private final ArrayList<PaymentQr> rows;

        PaymentMethodAdapter(Context context, ArrayList<PaymentQr> rows) {
            this.context = context;
            this.rows = rows;
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public PaymentQr getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createRow(position, false);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createRow(position, true);
        }

        /**
         * Dropdown rows get 12 dp vertical padding and a 68 dp minimum height, while the closed
         * spinner gets 8 dp and 54 dp.
         */
        private View createRow(int position, boolean dropdown) {
            PaymentQr item = getItem(position);

            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER);
            row.setPadding(dp(12), dp(dropdown ? 12 : 8), dp(12), dp(dropdown ? 12 : 8));
            row.setMinimumHeight(dp(dropdown ? 68 : 54));

            // Depends on `paymentOptions` holding the placeholder at index 0, so the first row is
            // drawn as a label rather than a logo.
            if (position == 0) {
                TextView label = new TextView(context);
                label.setText("-- Select Payment Source --");
                label.setTextSize(15);
                label.setTextColor(Color.parseColor("#64748B"));
                label.setGravity(Gravity.CENTER_VERTICAL);
                row.addView(label, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                return row;
            }

            ImageView logo = new ImageView(context);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);

            row.addView(
                    logo,
                    new LinearLayout.LayoutParams(dp(130), dp(46))
            );

            // Binds the image load to the activity, not to the adapter's context field, so the
            // load follows the activity's lifecycle.
            Glide.with(CustomerTopupActivity.this)
                    .load(item.logoUrl)
                    .fitCenter()
                    .into(logo);

            return row;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be bound before `setupClicks` and `generateCaptcha`, because both use the
        // view fields.
        setContentView(R.layout.activity_customer_topup);

        SharedPreferences prefs = getSharedPreferences("employee_app", MODE_PRIVATE);
        // Prefers `customer_token`, falls back to `token`, and ends with an empty string when
        // neither key exists.
        token = prefs.getString("customer_token", prefs.getString("token", ""));
        customerId = prefs.getInt("customer_id", 0);

        mobileApi = ApiClient.getClient().create(MobileApi.class);

        bindViews();
        setupClicks();
        generateCaptcha();
    }

    private void bindViews() {
        btnBack = findViewById(R.id.btnBack);
        btnRedeem = findViewById(R.id.btnRedeem);
        btnDirectTopup = findViewById(R.id.btnDirectTopup);
        btnRefreshCaptcha = findViewById(R.id.btnRefreshCaptcha);

        etCode = findViewById(R.id.etCode);
        etAmount = findViewById(R.id.etAmount);
        etCaptcha = findViewById(R.id.etCaptcha);

        txtCaptcha = findViewById(R.id.txtCaptcha);
        txtStatus = findViewById(R.id.txtStatus);
    }

    private void setupClicks() {
        btnBack.setOnClickListener(v -> finish());
        btnRefreshCaptcha.setOnClickListener(v -> generateCaptcha());
        btnRedeem.setOnClickListener(v -> redeemCodeTopup());
        btnDirectTopup.setOnClickListener(v -> openDirectTopupWindow());
    }

    private void generateCaptcha() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ0123456789";
        Random random = new Random();
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < 6; i++) {
            builder.append(chars.charAt(random.nextInt(chars.length())));
        }

        captchaCode = builder.toString();
        txtCaptcha.setText(captchaCode);
        etCaptcha.setText("");
    }

    /**
     * Trims and upper-cases the answer, so " ab3k7z" matches "AB3K7Z". A wrong answer replaces the
     * captcha at once, so each attempt gets a new code.
     */
    private boolean captchaOk() {
        String answer = etCaptcha.getText().toString().trim().toUpperCase();

        if (!answer.equals(captchaCode)) {
            Toast.makeText(this, "Invalid captcha", Toast.LENGTH_SHORT).show();
            generateCaptcha();
            return false;
        }

        return true;
    }

    /**
     * Checks in this order: captcha, code, amount, then session. A failing captcha therefore
     * regenerates even when the other fields are empty. The amount is sent as the raw trimmed
     * text, without the number parsing done in the direct path.
     */
    private void redeemCodeTopup() {
        if (!captchaOk()) {
            return;
        }

        String code = etCode.getText().toString().trim();
        String amount = etAmount.getText().toString().trim();

        if (code.isEmpty()) {
            etCode.setError("Required");
            return;
        }

        if (amount.isEmpty()) {
            etAmount.setError("Required");
            return;
        }

        if (token.trim().isEmpty()) {
            showStatus("Customer session expired.", false);
            return;
        }

        Map<String, Object> body = new HashMap<>();
        body.put("code", code);
        body.put("amount", amount);

        // Disables both buttons before the request goes out, and cancels any earlier redeem, so
        // only the newest call can reach the callback.
        setRedeeming(true);
        cancelCall(redeemCall);

        redeemCall = mobileApi.redeemCustomerTopup(bearerToken(), body);

        redeemCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!canHandle(call)) {
                    return;
                }

                setRedeeming(false);

                try {
                    // A non-2xx reply still yields its error body through `getResponseText`, so
                    // the server's message is shown when it sends one.
                    JSONObject json = new JSONObject(getResponseText(response));

                    if (json.optBoolean("success", false)) {
                        showStatus(json.optString("message", "Top-up successful."), true);
                        Toast.makeText(CustomerTopupActivity.this, "Top-up successful", Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        showStatus(json.optString("message", "Redeem failed."), false);
                        // A failed redeem also renews the captcha, so a retry needs a fresh
                        // answer.
                        generateCaptcha();
                    }
                } catch (Exception e) {
                    showStatus("Invalid redeem response.", false);
                    generateCaptcha();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                if (!canHandle(call)) {
                    return;
                }

                setRedeeming(false);
                showStatus("Unable to redeem top-up.", false);
                generateCaptcha();
            }
        });
    }

    /**
     * Disables the direct top-up button as well, so a QR payment cannot start while a redeem is
     * pending.
     */
    private void setRedeeming(boolean loading) {
        btnRedeem.setEnabled(!loading);
        btnDirectTopup.setEnabled(!loading);
        btnRedeem.setText(loading ? "Redeeming..." : "Redeem Code");
    }

    /**
     * Checks the customer ID, then the token, then the amount. Commas are removed before parsing,
     * so "1,250.50" becomes 1250.5. Text that fails to parse, or a value below 1 such as 0.5, is
     * rejected on the field.
     */
    private void openDirectTopupWindow() {
        if (customerId <= 0) {
            Toast.makeText(this, "Customer ID missing. Please login again.", Toast.LENGTH_LONG).show();
            return;
        }

        if (token.trim().isEmpty()) {
            Toast.makeText(this, "Customer session expired.", Toast.LENGTH_LONG).show();
            return;
        }

        String amountText = etAmount.getText().toString().trim();

        if (amountText.isEmpty()) {
            etAmount.setError("Required");
            return;
        }

        final double amount;

        try {
            amount = Double.parseDouble(amountText.replace(",", ""));
        } catch (Exception e) {
            etAmount.setError("Invalid amount");
            return;
        }

        if (amount < 1) {
            etAmount.setError("Minimum amount is ₱1.00");
            return;
        }

        showQrPaymentDialog(amount);
    }

    /**
     * Clears every piece of state from a previous dialog before building a new one: timers, top-up
     * ID, the started flag and the options list. The dialog is not cancelable, so it closes only
     * through Cancel or the success sequence.
     */
    private void showQrPaymentDialog(double amount) {
        stopPaymentTimers();
        currentTopupId = 0;
        paymentRequestStarted = false;
        paymentOptions.clear();

        View dialogView = getLayoutInflater().inflate(
                R.layout.dialog_customer_qr_payment,
                null,
                false
        );

        Spinner spPaymentMethod = dialogView.findViewById(R.id.spPaymentMethod);
        ImageView imgQr = dialogView.findViewById(R.id.imgQr);
        TextView txtAmount = dialogView.findViewById(R.id.txtAmount);
        TextView txtCountdown = dialogView.findViewById(R.id.txtCountdown);
        TextView txtPaymentStatus = dialogView.findViewById(R.id.txtPaymentStatus);
        Button btnCancel = dialogView.findViewById(R.id.btnCancelPayment);

        // "#,##0.00" turns 1250.5 into "₱1,250.50".
        txtAmount.setText("₱" + moneyFormat.format(amount));
        // Matches the 120 seconds that `startCountdown` starts from.
        txtCountdown.setText("02:00");
        imgQr.setImageDrawable(null);

        setPaymentStatus(
                txtPaymentStatus,
                "Loading payment methods...",
                R.drawable.bg_topup_status_waiting
        );

        activePaymentDialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        btnCancel.setOnClickListener(v -> {
            // currentTopupId is read when the button is clicked, not when the dialog is built. If
            // the countdown already expired or the payment matched, it is 0 and no cancel is
            // sent. A create still pending is cancelled, so it starts no countdown or polling.
            cancelCall(createTopupCall);
            cancelTopupRequest(currentTopupId);
            stopPaymentTimers();

            if (activePaymentDialog != null) {
                activePaymentDialog.dismiss();
            }
        });

        // Payment sources are requested only once the dialog is showing, so their status messages
        // appear inside the visible dialog.
        activePaymentDialog.setOnShowListener(dialog -> {
            loadPaymentOptions(
                    spPaymentMethod,
                    imgQr,
                    txtAmount,
                    txtCountdown,
                    txtPaymentStatus,
                    amount
            );
        });

        activePaymentDialog.show();
    }

    /**
     * Fetches the sources and rebuilds `paymentOptions` with the placeholder first. Entries with a
     * blank `payment_source` are skipped. Only after that does it attach the adapter and the
     * selection listener.
     */
    private void loadPaymentOptions(
            Spinner spinner,
            ImageView imgQr,
            TextView txtAmount,
            TextView txtCountdown,
            TextView txtPaymentStatus,
            double amount
    ) {
        cancelCall(paymentOptionsCall);

        paymentOptionsCall = mobileApi.getCustomerPaymentOptions(bearerToken());

        paymentOptionsCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!canHandle(call)) {
                    return;
                }

                try {
                    JSONObject json = new JSONObject(getResponseText(response));

                    if (!json.optBoolean("success", false)) {
                        setPaymentStatus(
                                txtPaymentStatus,
                                json.optString("message", "Unable to load payment methods."),
                                R.drawable.bg_topup_status_error
                        );
                        return;
                    }

                    JSONArray options = json.optJSONArray("options");

                    // Catches both a missing `options` key and an empty array.
                    if (options == null || options.length() == 0) {
                        setPaymentStatus(
                                txtPaymentStatus,
                                "No available payment methods.",
                                R.drawable.bg_topup_status_error
                        );
                        return;
                    }

                    paymentOptions.clear();

                    paymentOptions.add(
                            new PaymentQr(
                                    "-- Select Payment Source --",
                                    "",
                                    "",
                                    ""
                            )
                    );

                    for (int i = 0; i < options.length(); i++) {
                        JSONObject row = options.optJSONObject(i);

                        if (row == null) {
                            continue;
                        }

                        // The display name falls back to `payment_source` and then to "Payment
                        // Method". The source is trimmed and upper-cased, so " wallet " is sent as
                        // "WALLET".
                        String name = row.optString("payment_name", row.optString("payment_source", "Payment Method"));
                        String source = row.optString("payment_source", "").trim().toUpperCase();
                        String logoUrl = buildAbsoluteUrl(row.optString("company_logo_path", ""));
                        String qrUrl = buildAbsoluteUrl(row.optString("image_path", ""));

                        if (!source.isEmpty()) {
                            paymentOptions.add(new PaymentQr(name, source, logoUrl, qrUrl));
                        }
                    }

                    // A size of 1 or less means every entry was skipped and only the placeholder
                    // is left.
                    if (paymentOptions.size() <= 1) {
                        setPaymentStatus(
                                txtPaymentStatus,
                                "No available payment methods.",
                                R.drawable.bg_topup_status_error
                        );
                        return;
                    }

                    PaymentMethodAdapter adapter = new PaymentMethodAdapter(
                            CustomerTopupActivity.this,
                            paymentOptions
                    );

                    spinner.setAdapter(adapter);
                    // The listener is attached after this call. A selection event for row 0 is
                    // still ignored by the position guard below.
                    spinner.setSelection(0, false);

                    setPaymentStatus(
                            txtPaymentStatus,
                            "Select a payment source above.",
                            R.drawable.bg_topup_status_waiting
                    );

                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                            // Ignores the placeholder, out-of-range positions, and any pick made
                            // after a request has already started.
                            if (position <= 0 || position >= paymentOptions.size() || paymentRequestStarted) {
                                return;
                            }

                            PaymentQr selected = paymentOptions.get(position);

                            if (selected.source.isEmpty()) {
                                return;
                            }

                            // Sets the flag and locks the spinner before the request, so the
                            // source cannot change while it is pending. Failure paths undo both.
                            paymentRequestStarted = true;
                            spinner.setEnabled(false);

                            // The QR image is shown before the server confirms the request.
                            loadQr(imgQr, selected.qrUrl);

                            setPaymentStatus(
                                    txtPaymentStatus,
                                    "Preparing " + selected.name + " payment...",
                                    R.drawable.bg_topup_status_waiting
                            );

                            createDirectPaymentRequest(
                                    amount,
                                    selected,
                                    spinner,
                                    txtAmount,
                                    txtCountdown,
                                    txtPaymentStatus
                            );
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                } catch (Exception e) {
                    setPaymentStatus(
                            txtPaymentStatus,
                            "Payment option error.",
                            R.drawable.bg_topup_status_error
                    );
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                if (!canHandle(call)) {
                    return;
                }

                setPaymentStatus(
                        txtPaymentStatus,
                        "Unable to load payment methods.",
                        R.drawable.bg_topup_status_error
                );
            }
        });
    }

    /**
     * Shows a gallery icon while loading and an alert icon if the image fails to load.
     */
    private void loadQr(ImageView imageView, String qrUrl) {
        Glide.with(this)
                .load(qrUrl)
                .fitCenter()
                .placeholder(android.R.drawable.ic_menu_gallery)
                .error(android.R.drawable.ic_dialog_alert)
                .into(imageView);
    }

    /**
     * Sends the customer ID, the numeric amount and the chosen source. On success it stores the
     * returned ID and hands it to the countdown and the polling.
     */
    private void createDirectPaymentRequest(
            double amount,
            PaymentQr selected,
            Spinner spinner,
            TextView txtAmount,
            TextView txtCountdown,
            TextView txtPaymentStatus
    ) {
        Map<String, Object> body = new HashMap<>();
        body.put("customer_id", customerId);
        body.put("amount", amount);
        body.put("payment_source", selected.source);

        cancelCall(createTopupCall);

        createTopupCall = mobileApi.createCustomerDirectTopup(bearerToken(), body);

        createTopupCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!canHandle(call)) {
                    return;
                }

                try {
                    String raw = getResponseText(response);
                    JSONObject json = new JSONObject(raw);

                    // Each failure below clears the flag and re-enables the spinner, so the user
                    // can pick a source again in the same dialog.
                    if (!json.optBoolean("success", false)) {
                        paymentRequestStarted = false;
                        spinner.setEnabled(true);

                        setPaymentStatus(
                                txtPaymentStatus,
                                json.optString("message", "Unable to initialize payment request."),
                                R.drawable.bg_topup_status_error
                        );
                        return;
                    }

                    currentTopupId = json.optInt("topup_id", 0);

                    if (currentTopupId <= 0) {
                        paymentRequestStarted = false;
                        spinner.setEnabled(true);

                        setPaymentStatus(
                                txtPaymentStatus,
                                "Payment request ID is missing.",
                                R.drawable.bg_topup_status_error
                        );
                        return;
                    }

                    // Prefers `expected_amount`, then `amount`, then the locally typed amount, so
                    // the shown total may differ from what was entered.
                    double expectedAmount = json.optDouble("expected_amount", json.optDouble("amount", amount));
                    txtAmount.setText("₱" + moneyFormat.format(expectedAmount));

                    setPaymentStatus(
                            txtPaymentStatus,
                            "Waiting for payment...",
                            R.drawable.bg_topup_status_waiting
                    );

                    // Both receive the ID by value, so a later reset of `currentTopupId` does not
                    // change what they poll or cancel.
                    startCountdown(currentTopupId, txtCountdown, txtPaymentStatus);
                    startPolling(currentTopupId, txtPaymentStatus);

                } catch (Exception e) {
                    paymentRequestStarted = false;
                    spinner.setEnabled(true);

                    setPaymentStatus(
                            txtPaymentStatus,
                            "Invalid payment request response.",
                            R.drawable.bg_topup_status_error
                    );
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                if (!canHandle(call)) {
                    return;
                }

                paymentRequestStarted = false;
                spinner.setEnabled(true);

                setPaymentStatus(
                        txtPaymentStatus,
                        "Connection error while initializing payment.",
                        R.drawable.bg_topup_status_error
                );
            }
        });
    }

    /**
     * The first tick runs at once and shows "02:00". Each later tick comes 1000 ms after the
     * previous one and is one second lower. At 0 it shows "00:00", cancels the request on the
     * server, stops polling and reports expiry, but leaves the dialog open for the user to close.
     */
    private void startCountdown(int topupId, TextView txtCountdown, TextView txtPaymentStatus) {
        // Clears any earlier countdown so two of them never tick at once.
        countdownHandler.removeCallbacksAndMessages(null);

        // A one-element array lets the anonymous runnable change the remaining seconds.
        final int[] seconds = {120};

        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                txtCountdown.setText(formatSeconds(seconds[0]));

                if (seconds[0] <= 0) {
                    cancelTopupRequest(topupId);
                    stopPolling();

                    setPaymentStatus(
                            txtPaymentStatus,
                            "Payment request expired",
                            R.drawable.bg_topup_status_error
                    );
                    return;
                }

                seconds[0]--;
                countdownHandler.postDelayed(this, 1000);
            }
        };

        countdownHandler.post(countdownRunnable);
    }

    /**
     * The first poll runs at once. Each later poll is posted 3000 ms after the previous response
     * or failure, so at most one status call is in flight. Any status other than MATCHED, a parse
     * error or a network failure keeps the polling going until `stopPolling` runs or a match
     * arrives.
     */
    private void startPolling(int topupId, TextView txtPaymentStatus) {
        stopPolling();

        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                // Cancels a leftover status call so its callback is ignored by `canHandle`.
                cancelCall(statusCall);

                statusCall = mobileApi.getCustomerTopupStatus(topupId);

                statusCall.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (!canHandle(call)) {
                            return;
                        }

                        try {
                            JSONObject json = new JSONObject(getResponseText(response));
                            String status = json.optString("status", "");

                            if ("MATCHED".equalsIgnoreCase(status)) {
                                // Stops the countdown and clears the ID before the success
                                // sequence, so neither an expiry nor Cancel can cancel a payment
                                // that has already matched.
                                stopPaymentTimers();
                                currentTopupId = 0;

                                setPaymentStatus(
                                        txtPaymentStatus,
                                        "Payment detected...",
                                        R.drawable.bg_topup_status_detected
                                );

                                // The success sequence on `payHandler` runs as follows: "detected"
                                // at once, "validating" at 1.2 s, "successful" at 4.5 s, then
                                // dismiss and finish at 8.5 s. `onDestroy` removes any steps still
                                // pending.
                                payHandler.postDelayed(() -> setPaymentStatus(
                                        txtPaymentStatus,
                                        "Validating payment...",
                                        R.drawable.bg_topup_status_validating
                                ), 1200);

                                payHandler.postDelayed(() -> setPaymentStatus(
                                        txtPaymentStatus,
                                        "Payment successful ✔",
                                        R.drawable.bg_topup_status_success
                                ), 4500);

                                payHandler.postDelayed(() -> {
                                    if (activePaymentDialog != null) {
                                        activePaymentDialog.dismiss();
                                    }

                                    finish();
                                }, 8500);

                            } else {
                                // Polls again after 3 seconds for any other status, for example
                                // PENDING.
                                payHandler.postDelayed(pollingRunnable, 3000);
                            }

                        } catch (Exception e) {
                            payHandler.postDelayed(pollingRunnable, 3000);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                        if (!canHandle(call)) {
                            return;
                        }

                        payHandler.postDelayed(pollingRunnable, 3000);
                    }
                });
            }
        };

        payHandler.post(pollingRunnable);
    }

    /**
     * Removes the pending poll and cancels the in-flight status call, so neither a scheduled poll
     * nor a late response continues the loop.
     */
    private void stopPolling() {
        if (pollingRunnable != null) {
            payHandler.removeCallbacks(pollingRunnable);
            pollingRunnable = null;
        }

        cancelCall(statusCall);
    }

    /**
     * After removing the stored tick, it also clears every message on `countdownHandler`, so no
     * countdown tick survives.
     */
    private void stopPaymentTimers() {
        stopPolling();

        if (countdownRunnable != null) {
            countdownHandler.removeCallbacks(countdownRunnable);
            countdownRunnable = null;
        }

        countdownHandler.removeCallbacksAndMessages(null);
    }

    /**
     * IDs of 0 or less are ignored. The cancel is sent without waiting for or checking the reply,
     * and `currentTopupId` is cleared straight away so a second trigger sends nothing.
     */
    private void cancelTopupRequest(int topupId) {
        if (topupId <= 0) {
            return;
        }

        Map<String, Object> body = new HashMap<>();
        body.put("topup_id", topupId);

        // Any earlier cancel request still in flight is cancelled before the new one is made.
        cancelCall(cancelTopupCall);

        cancelTopupCall = mobileApi.cancelCustomerTopup(bearerToken(), body);

        cancelTopupCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
            }
        });

        currentTopupId = 0;
    }

    private void setPaymentStatus(TextView txtPaymentStatus, String message, int backgroundRes) {
        txtPaymentStatus.setText(message);
        txtPaymentStatus.setBackgroundResource(backgroundRes);
    }

    /**
     * Colors are ARGB values: green for success and red for failure.
     */
    private void showStatus(String message, boolean success) {
        txtStatus.setVisibility(View.VISIBLE);
        txtStatus.setText(message);
        txtStatus.setTextColor(success ? 0xFF00A651 : 0xFFDC2626);
    }

    /**
     * Returns an empty string for null, blank or the literal text "null". Absolute http(s) URLs
     * are kept unchanged. Otherwise one leading slash is removed and the base URL is prepended, so
     * "/uploads/a.png" becomes the base URL followed by "uploads/a.png".
     */
    private String buildAbsoluteUrl(String path) {
        if (path == null || path.trim().isEmpty() || "null".equalsIgnoreCase(path.trim())) {
            return "";
        }

        String cleanPath = path.trim();

        if (cleanPath.startsWith("http://") || cleanPath.startsWith("https://")) {
            return cleanPath;
        }

        if (cleanPath.startsWith("/")) {
            cleanPath = cleanPath.substring(1);
        }

        return ApiClient.getBaseUrl() + cleanPath;
    }

    private String bearerToken() {
        return "Bearer " + token;
    }

    /**
     * Negative values are clamped to 0, and 75 becomes "01:15".
     */
    private String formatSeconds(int seconds) {
        int safeSeconds = Math.max(seconds, 0);
        int min = safeSeconds / 60;
        int sec = safeSeconds % 60;

        return String.format("%02d:%02d", min, sec);
    }

    /**
     * Returns the success body, otherwise the error body, otherwise a fixed failure JSON, so every
     * caller parses the same shape. An IOException while reading reaches the caller's catch block.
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
     * Callbacks return early for a null or cancelled call, or once the activity is finishing or
     * destroyed, so no UI work happens on a closed screen.
     */
    private boolean canHandle(Call<ResponseBody> call) {
        return call != null && !call.isCanceled() && !isFinishing() && !isDestroyed();
    }

    /**
     * Safe to call with null or with an already cancelled call.
     */
    private void cancelCall(Call<ResponseBody> call) {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    /**
     * Scales by screen density, so 12 at a density of 2.0 gives 24 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Stops timers, cancels every stored call so late callbacks drop out, and clears both
     * handlers, including pending success steps. It also dismisses the dialog so none stays
     * attached to the destroyed activity.
     */
    @Override
    protected void onDestroy() {
        stopPaymentTimers();

        cancelCall(redeemCall);
        cancelCall(paymentOptionsCall);
        cancelCall(createTopupCall);
        cancelCall(statusCall);
        cancelCall(cancelTopupCall);

        payHandler.removeCallbacksAndMessages(null);
        countdownHandler.removeCallbacksAndMessages(null);

        if (activePaymentDialog != null && activePaymentDialog.isShowing()) {
            activePaymentDialog.dismiss();
        }

        super.onDestroy();
    }
}
