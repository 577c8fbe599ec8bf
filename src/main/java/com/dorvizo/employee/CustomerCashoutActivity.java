/*
 * Runs a cash-out screen for a signed-in user. On creation it reads a session token from private
 * preferences, then fetches the payout channels and the per-transaction fee. The user picks a
 * channel from a dialog of logos, enters an amount and account details, and confirms a summary of
 * amount, fee and total. The request is then sent with a bearer header, under a non-cancelable
 * progress dialog, with every input disabled. The fields channels, selectedChannel, processingFee
 * and submitting carry state between these steps, and each network callback is dropped if its call
 * was canceled or the activity is closing.
 */
package com.dorvizo.employee;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The three protected methods near the end choose the token key and the two endpoint calls, so a
 * subclass can run the same screen flow against different endpoints.
 */
public class CustomerCashoutActivity extends AppCompatActivity {

    /**
     * Empty until onCreate reads it; onCreate finishes the screen at once if it stays blank, so
     * later code can expect a non-blank value.
     */
    private String token = "";
    private MobileApi mobileApi;

    private Button btnBack, btnSubmitCashout;
    private EditText etAmount, etAccountName, etAccountNumber;
    private LinearLayout channelSelector;
    private ImageView imgSelectedChannel;
    private TextView txtSelectChannel, txtStatus, txtFeeNote;

    private Dialog processingDialog;

    /**
     * Both calls are kept so that starting a new request or destroying the screen can cancel the
     * old one, which makes canHandle ignore its late callback.
     */
    private Call<ResponseBody> channelCall;
    private Call<ResponseBody> cashoutCall;

    /**
     * Holds only entries that have both a channel code and a logo URL, and is rebuilt on each
     * successful channel load; an empty list keeps the picker from opening.
     */
    private final List<CashoutChannel> channels = new ArrayList<>();

    /**
     * Null until a picker row is tapped, and set back to null on a channel reload and by
     * clearForm; validateCashout stops while it is null.
     */
    private CashoutChannel selectedChannel = null;
    /**
     * Fee in PHP taken from the server; it stays 0.0 until a response supplies it, so a summary
     * shown before then lists a zero fee.
     */
    private double processingFee = 0.0;
    /**
     * True from setSubmitting(true) until the cash-out call answers or fails; the back button, the
     * channel selector and validation all check it.
     */
    private boolean submitting = false;

    /**
     * Always two decimals with grouping, so 1234.5 formats as "1,234.50" and 0 as "0.00".
     */
    private final DecimalFormat moneyFormat =
            new DecimalFormat("#,##0.00");

    /**
     * One selectable payout option: the code is sent as channel_code and the logo URL is
     * downloaded for both the picker row and the selected-channel view.
     */
    private static class CashoutChannel {
        String channelCode;
        String logoUrl;

        CashoutChannel(String channelCode, String logoUrl) {
            this.channelCode = channelCode;
            this.logoUrl = logoUrl;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_cashout);

        SharedPreferences prefs =
                getSharedPreferences("employee_app", MODE_PRIVATE);

        // Looks up the key from tokenKey() first and falls back to a plain "token" entry, then to
        // an empty string when neither is stored.
        token = prefs.getString(
                tokenKey(),
                prefs.getString("token", "")
        );

        // A token that is blank after trimming counts as missing; the return is needed because
        // finish() does not stop the rest of onCreate from running.
        if (token.trim().isEmpty()) {
            Toast.makeText(
                    this,
                    "Customer session not found.",
                    Toast.LENGTH_LONG
            ).show();

            finish();
            return;
        }

        mobileApi = ApiClient.getClient().create(MobileApi.class);

        bindViews();
        setupClicks();

        // Placeholder text that updateFeeText replaces once a successful channel response arrives;
        // it stays on screen if that load fails.
        txtFeeNote.setText("Loading processing fee...");
        loadCashoutChannels();
    }

    /**
     * Must run before setupClicks and before any callback, since every later method reads these
     * fields.
     */
    private void bindViews() {
        btnBack             = findViewById(R.id.btnBack);
        btnSubmitCashout    = findViewById(R.id.btnSubmitCashout);

        etAmount            = findViewById(R.id.etAmount);
        etAccountName       = findViewById(R.id.etAccountName);
        etAccountNumber     = findViewById(R.id.etAccountNumber);

        channelSelector     = findViewById(R.id.channelSelector);
        imgSelectedChannel  = findViewById(R.id.imgSelectedChannel);
        txtSelectChannel    = findViewById(R.id.txtSelectChannel);

        txtStatus           = findViewById(R.id.txtStatus);
        txtFeeNote          = findViewById(R.id.txtFeeNote);
    }

    private void setupClicks() {

        // Ignored while submitting, so the screen cannot be left while a cash-out request is in
        // flight.
        btnBack.setOnClickListener(v -> {
            if (!submitting) {
                finish();
            }
        });

        btnSubmitCashout.setOnClickListener(v ->
                validateCashout()
        );

        channelSelector.setOnClickListener(v -> {
            // An empty list blocks the picker whatever the reason: still loading, a failed load,
            // or a server list with no usable entries.
            if (submitting) return;

            if (channels.isEmpty()) {
                Toast.makeText(
                        this,
                        "Cash-out channels are still loading.",
                        Toast.LENGTH_SHORT
                ).show();
                return;
            }

            showChannelPicker();
        });
    }

    /**
     * Fetches channels and the fee in one request and fills channels, processingFee and the fee
     * note from it; any failure is shown in txtStatus instead.
     */
    private void loadCashoutChannels() {
        // Cancels any earlier channel request so only the newest one can update the list.
        cancelCall(channelCall);

        channelCall = requestChannels(mobileApi,
                bearerToken()
        );

        channelCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(
                    Call<ResponseBody> call,
                    Response<ResponseBody> response
            ) {
                // Drops responses for a canceled call or a closing activity, since the views may
                // no longer be usable.
                if (!canHandle(call)) {
                    return;
                }

                try {
                    // A 401 ends the session: sessionExpired shows a message and closes the screen
                    // without reading the body.
                    if (response.code() == 401) {
                        sessionExpired();
                        return;
                    }

                    // For a non-2xx reply this returns the error body, so a JSON error message
                    // from the server still reaches the success check below.
                    String body = getResponseText(response);
                    JSONObject object = new JSONObject(body);

                    // A missing or false "success" flag stops here and shows the server message,
                    // or a default one; the old channel list is left as it was.
                    if (!object.optBoolean("success", false)) {
                        showStatus(
                                object.optString(
                                        "message",
                                        "Unable to load cash-out channels."
                                ),
                                false
                        );
                        return;
                    }

                    // Read before the channel list, so the fee note updates even when no channel
                    // turns out to be usable; a missing key gives 0.0.
                    processingFee = object.optDouble(
                            "processing_fee",
                            0.0
                    );

                    updateFeeText();

                    JSONArray array =
                            object.optJSONArray("channels");

                    // The old selection is cleared along with the list, so it cannot point at an
                    // entry that the new list dropped.
                    channels.clear();
                    selectedChannel = null;
                    imgSelectedChannel.setImageDrawable(null);
                    imgSelectedChannel.setVisibility(View.GONE);
                    txtSelectChannel.setVisibility(View.VISIBLE);

                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item =
                                    array.optJSONObject(i);

                            if (item == null) continue;

                            String code = item
                                    .optString("channel_code", "")
                                    .trim();

                            String logo = item
                                    .optString("logo_url", "")
                                    .trim();

                            // Entries lacking either value are skipped; for example
                            // {"channel_code":"X","logo_url":""} is dropped because its logo is
                            // empty after trimming.
                            if (!code.isEmpty() && !logo.isEmpty()) {
                                channels.add(
                                        new CashoutChannel(code, logo)
                                );
                            }
                        }
                    }

                    // A successful response whose list is empty or fully filtered out is reported
                    // as having no channels.
                    if (channels.isEmpty()) {
                        showStatus(
                                "No cash-out channel available.",
                                false
                        );
                    } else {
                        hideStatus();
                    }

                } catch (Exception e) {
                    showStatus(
                            "Invalid channel response: "
                                    + e.getMessage(),
                            false
                    );
                }
            }

            @Override
            public void onFailure(
                    Call<ResponseBody> call,
                    Throwable t
            ) {
                // Network-level failures such as timeouts or no connection end up here, with no
                // retry.
                if (!canHandle(call)) {
                    return;
                }

                showStatus(
                        "Channel error: "
                                + safeMessage(t),
                        false
                );
            }
        });
    }

    /**
     * Builds the picker in code: one row per loaded channel, each showing only its logo, with a
     * thin divider between rows.
     */
    private void showChannelPicker() {
        Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(this);

        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(
                dp(6),
                dp(6),
                dp(6),
                dp(6)
        );
        root.setBackgroundColor(Color.WHITE);

        for (CashoutChannel channel : channels) {
            LinearLayout row = new LinearLayout(this);

            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER);
            row.setPadding(
                    dp(10),
                    dp(6),
                    dp(10),
                    dp(6)
            );

            row.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(58)
            ));

            ImageView imageView = new ImageView(this);

            imageView.setLayoutParams(new LinearLayout.LayoutParams(
                    dp(135),
                    dp(42)
            ));

            imageView.setScaleType(
                    ImageView.ScaleType.CENTER_INSIDE
            );

            // Each row starts its own background download; the row stays blank if the logo fails
            // to load.
            loadImage(channel.logoUrl, imageView);

            row.addView(imageView);

            // The lambda captures this loop's channel, so each row selects its own entry; the same
            // logo is then downloaded again into the selected-channel view.
            row.setOnClickListener(v -> {
                selectedChannel = channel;

                txtSelectChannel.setVisibility(View.GONE);
                imgSelectedChannel.setVisibility(View.VISIBLE);

                loadImage(
                        channel.logoUrl,
                        imgSelectedChannel
                );

                dialog.dismiss();
            });

            root.addView(row);

            View divider = new View(this);
            divider.setBackgroundColor(
                    Color.parseColor("#F1F5F9")
            );

            divider.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            dp(1)
                    )
            );

            root.addView(divider);
        }

        dialog.setContentView(root);
        dialog.setCancelable(true);

        Window window = dialog.getWindow();

        // getWindow() can return null, so sizing and dimming are applied only when a window
        // exists.
        if (window != null) {
            window.setBackgroundDrawable(
                    new ColorDrawable(Color.WHITE)
            );

            WindowManager.LayoutParams params =
                    new WindowManager.LayoutParams();

            // Copying the current attributes first keeps the dialog's defaults, so only width,
            // height, gravity and dim amount change.
            params.copyFrom(window.getAttributes());

            params.width = dp(280);
            params.height =
                    WindowManager.LayoutParams.WRAP_CONTENT;

            params.gravity = Gravity.CENTER;
            params.dimAmount = 0.35f;

            window.addFlags(
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND
            );

            window.setAttributes(params);
        }

        dialog.show();
    }

    /**
     * Each call starts a new thread and downloads the image again with caching turned off;
     * failures are only logged and leave the view empty.
     */
    private void loadImage(
            String imageUrl,
            ImageView imageView
    ) {
        // Cleared at once so the previous logo is not shown while the new one downloads. The tag
        // names the logo last asked for, so an earlier download that ends later is not shown.
        imageView.setImageDrawable(null);
        imageView.setTag(imageUrl);

        new Thread(() -> {
            HttpURLConnection connection = null;
            InputStream input = null;

            try {
                URL url = new URL(imageUrl);

                connection =
                        (HttpURLConnection)
                                url.openConnection();

                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setDoInput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty(
                        "User-Agent",
                        "Mozilla/5.0"
                );

                connection.connect();

                int code =
                        connection.getResponseCode();

                // Any status outside 200 to 299 is turned into an IOException so it goes through
                // the same logging path as network errors.
                if (code < 200 || code >= 300) {
                    throw new IOException(
                            "HTTP " + code
                    );
                }

                input = connection.getInputStream();

                Bitmap bitmap =
                        BitmapFactory.decodeStream(input);

                // decodeStream returns null when the bytes are not an image it can decode, which
                // is treated as a failure too.
                if (bitmap == null) {
                    throw new IOException(
                            "Unable to decode image."
                    );
                }

                // Views may only be changed on the UI thread; the checks skip the update if the
                // screen is closing or if the view has since been asked to show a different URL.
                runOnUiThread(() -> {
                    if (!isFinishing()
                            && !isDestroyed()
                            && imageUrl.equals(imageView.getTag())) {
                        imageView.setImageBitmap(bitmap);
                    }
                });

            } catch (Exception e) {
                Log.e("CUSTOMER_CASHOUT_LOGO", "Logo failed: " + imageUrl, e);
            } finally {
                // Runs on success and on failure alike, so the stream and connection are released
                // even after an exception.
                try {
                    if (input != null) input.close();
                } catch (Exception ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
        }).start();
    }

    /**
     * With processingFee 15.0, for example, the note reads "A PHP 15.00 fee will be charged per
     * transaction."
     */
    private void updateFeeText() {
        txtFeeNote.setText(
                "A PHP " +
                        moneyFormat.format(processingFee) +
                        " fee will be charged per transaction."
        );
    }

    /**
     * Checks run in a fixed order and the first failure stops with an inline error or a toast:
     * amount present, amount numeric, amount within range, channel chosen, account name, then
     * account number.
     */
    private void validateCashout() {
        if (submitting) return;

        // Commas are removed first, so "1,500" parses as 1500.0.
        String amountText = etAmount.getText()
                .toString()
                .trim()
                .replace(",", "");

        String accountName = etAccountName.getText()
                .toString()
                .trim();

        String accountNumber = etAccountNumber.getText()
                .toString()
                .trim();

        if (amountText.isEmpty()) {
            etAmount.setError("Enter cash-out amount.");
            etAmount.requestFocus();
            return;
        }

        double amount;

        try {
            // Text that is not a number, such as "abc", throws here and is reported as an invalid
            // amount.
            amount = Double.parseDouble(amountText);
        } catch (Exception e) {
            etAmount.setError("Enter a valid amount.");
            etAmount.requestFocus();
            return;
        }

        // Both bounds are inclusive: 1 and 10000 pass, while 0.50 and 10000.01 are rejected.
        if (amount < 1) {
            etAmount.setError("Minimum amount is ₱1.00.");
            etAmount.requestFocus();
            return;
        }

        if (amount > 10000) {
            etAmount.setError("Maximum cash out is ₱10,000.");
            etAmount.requestFocus();
            return;
        }

        if (selectedChannel == null) {
            Toast.makeText(
                    this,
                    "Please select a cash-out channel.",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        if (accountName.isEmpty()) {
            etAccountName.setError("Enter account name.");
            etAccountName.requestFocus();
            return;
        }

        if (accountNumber.isEmpty()) {
            etAccountNumber.setError("Enter account number.");
            etAccountNumber.requestFocus();
            return;
        }

        // The total only feeds the summary, for example 500 + 15.0 = 515.0; the request body later
        // carries only the amount.
        double totalDeduct =
                amount + processingFee;

        showConfirmDialog(
                amount,
                totalDeduct,
                selectedChannel.channelCode,
                accountName,
                accountNumber
        );
    }

    /**
     * The dialog content is built in code. Both buttons get null listeners at build time because
     * the real Yes handler is attached in the show listener below.
     */
    private void showConfirmDialog(
            double amount,
            double totalDeduct,
            String channelCode,
            String accountName,
            String accountNumber
    ) {
        LinearLayout container =
                new LinearLayout(this);

        container.setOrientation(
                LinearLayout.VERTICAL
        );

        container.setPadding(
                dp(22),
                dp(18),
                dp(22),
                dp(8)
        );

        TextView iconText =
                new TextView(this);

        iconText.setText("!");
        iconText.setTextSize(22);
        iconText.setTextColor(
                Color.parseColor("#F97316")
        );
        iconText.setGravity(
                Gravity.CENTER
        );
        iconText.setTypeface(
                null,
                Typeface.BOLD
        );

        LinearLayout.LayoutParams iconParams =
                new LinearLayout.LayoutParams(
                        dp(50),
                        dp(50)
                );

        iconParams.gravity =
                Gravity.CENTER_HORIZONTAL;

        iconParams.bottomMargin =
                dp(10);

        iconText.setLayoutParams(iconParams);

        TextView title =
                new TextView(this);

        title.setText("Confirm Cash Out");
        title.setTextSize(18);
        title.setTextColor(
                Color.parseColor("#0F2F61")
        );
        title.setGravity(
                Gravity.CENTER
        );
        title.setTypeface(
                null,
                Typeface.BOLD
        );

        TextView message =
                new TextView(this);

        message.setText(
                "Are you sure you want to send money to the selected account?"
        );

        message.setTextSize(10);
        message.setTextColor(
                Color.parseColor("#64748B")
        );
        message.setGravity(
                Gravity.CENTER
        );
        message.setPadding(
                0,
                dp(6),
                0,
                dp(14)
        );

        TextView details =
                new TextView(this);

        // The labels are padded with spaces to line the numbers up, so how well they align depends
        // on the font.
        details.setText(
                "Amount                         PHP " +
                        moneyFormat.format(amount) +
                        "\n" +
                        "Processing fee            PHP " +
                        moneyFormat.format(processingFee) +
                        "\n\n" +
                        "Total deduction          PHP " +
                        moneyFormat.format(totalDeduct)
        );

        details.setTextSize(11);
        details.setTextColor(
                Color.parseColor("#334155")
        );
        details.setLineSpacing(
                dp(3),
                1.15f
        );

        container.addView(iconText);
        container.addView(title);
        container.addView(message);
        container.addView(details);

        AlertDialog alert =
                new AlertDialog.Builder(this)
                        .setView(container)
                        .setNegativeButton(
                                "Cancel",
                                null
                        )
                        .setPositiveButton(
                                "Yes, Send Money",
                                null
                        )
                        .create();

        // The dialog's buttons exist only once it is shown, so styling and the custom Yes handler
        // have to be applied here.
        alert.setOnShowListener(dialog -> {
            Button yesButton =
                    alert.getButton(
                            DialogInterface.BUTTON_POSITIVE
                    );

            Button cancelButton =
                    alert.getButton(
                            DialogInterface.BUTTON_NEGATIVE
                    );

            yesButton.setTextColor(
                    Color.parseColor("#00A651")
            );

            cancelButton.setTextColor(
                    Color.parseColor("#64748B")
            );

            yesButton.setTextSize(11);
            cancelButton.setTextSize(11);

            // Replacing the button's listener removes the dialog's automatic dismissal, so the
            // dialog is dismissed here by hand before the values captured at validation time are
            // submitted.
            yesButton.setOnClickListener(v -> {
                alert.dismiss();

                submitCashout(
                        amount,
                        channelCode,
                        accountName,
                        accountNumber
                );
            });
        });

        alert.show();
    }

    /**
     * Any earlier processing dialog is closed first, so at most one is held in processingDialog.
     */
    private void showProcessing() {
        hideProcessing();

        processingDialog =
                new Dialog(this);

        processingDialog.requestWindowFeature(
                Window.FEATURE_NO_TITLE
        );

        LinearLayout box =
                new LinearLayout(this);

        box.setOrientation(
                LinearLayout.VERTICAL
        );

        box.setGravity(
                Gravity.CENTER
        );

        box.setPadding(
                dp(28),
                dp(28),
                dp(28),
                dp(28)
        );

        ProgressBar progressBar =
                new ProgressBar(this);

        LinearLayout.LayoutParams progressParams =
                new LinearLayout.LayoutParams(
                        dp(54),
                        dp(54)
                );

        progressParams.gravity =
                Gravity.CENTER_HORIZONTAL;

        progressParams.bottomMargin =
                dp(15);

        progressBar.setLayoutParams(progressParams);

        TextView title =
                new TextView(this);

        title.setText(
                "Processing Cash Out"
        );

        title.setTextSize(16);
        title.setTextColor(
                Color.parseColor("#0F2F61")
        );
        title.setTypeface(
                null,
                Typeface.BOLD
        );

        title.setGravity(
                Gravity.CENTER
        );

        TextView message =
                new TextView(this);

        message.setText(
                "Please don't close this page.\n" +
                        "We're sending your money..."
        );

        message.setTextSize(10);
        message.setTextColor(
                Color.parseColor("#64748B")
        );

        message.setGravity(
                Gravity.CENTER
        );

        message.setPadding(
                0,
                dp(7),
                0,
                0
        );

        box.addView(progressBar);
        box.addView(title);
        box.addView(message);

        processingDialog.setContentView(box);
        // The dialog is not cancelable, so the back key cannot close it; only hideProcessing
        // removes it, which happens on response, failure, session expiry or destroy.
        processingDialog.setCancelable(false);

        Window window =
                processingDialog.getWindow();

        if (window != null) {
            window.setBackgroundDrawable(
                    new ColorDrawable(Color.WHITE)
            );

            WindowManager.LayoutParams params =
                    new WindowManager.LayoutParams();

            params.copyFrom(
                    window.getAttributes()
            );

            params.width =
                    dp(310);

            params.height =
                    WindowManager.LayoutParams.WRAP_CONTENT;

            params.dimAmount =
                    0.68f;

            window.addFlags(
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND
            );

            window.setAttributes(params);
        }

        processingDialog.show();
    }

    /**
     * Can be called when no dialog exists; it then just leaves the field null.
     */
    private void hideProcessing() {
        if (processingDialog != null
                && processingDialog.isShowing()) {
            processingDialog.dismiss();
        }

        processingDialog = null;
    }

    /**
     * Sends the cash-out request. The screen is locked and the progress dialog shown before the
     * call goes out, and both are undone as the first step of either callback.
     */
    private void submitCashout(
            double amount,
            String channelCode,
            String accountName,
            String accountNumber
    ) {
        // A blank token is reported in the status line instead of being sent as an empty bearer
        // header.
        if (token.trim().isEmpty()) {
            showStatus(
                    "Login token is missing.",
                    false
            );
            return;
        }

        // Stops a second submission, for example from a confirmation dialog left open while an
        // earlier one was already sent.
        if (submitting) {
            return;
        }

        setSubmitting(true);
        hideStatus();
        showProcessing();

        // The server receives the amount, channel code, account name and account number; the fee
        // and total are not part of the request.
        Map<String, Object> body =
                new HashMap<>();

        body.put("amount", amount);
        body.put("channel_code", channelCode);
        body.put("account_name", accountName);
        body.put("account_number", accountNumber);

        // Cancels any earlier cash-out call so that only the newest one can update the screen.
        cancelCall(cashoutCall);

        cashoutCall =
                requestCashout(mobileApi,
                        bearerToken(),
                        body
                );

        cashoutCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(
                    Call<ResponseBody> call,
                    Response<ResponseBody> response
            ) {
                if (!canHandle(call)) {
                    return;
                }

                // The screen is unlocked before the body is parsed, so every branch below,
                // including a parse failure, leaves the inputs usable again.
                hideProcessing();
                setSubmitting(false);

                try {
                    if (response.code() == 401) {
                        sessionExpired();
                        return;
                    }

                    String body =
                            getResponseText(response);

                    JSONObject object =
                            new JSONObject(body);

                    if (!object.optBoolean("success", false)) {
                        showStatus(
                                object.optString(
                                        "message",
                                        "Cash out failed."
                                ),
                                false
                        );
                        return;
                    }

                    // Prefers "processing_fee", then "fee", and otherwise keeps the current value;
                    // for example a reply with only "fee": 20 sets the fee to 20.0.
                    processingFee =
                            object.optDouble(
                                    "processing_fee",
                                    object.optDouble(
                                            "fee",
                                            processingFee
                                    )
                            );

                    updateFeeText();

                    String message =
                            object.optString(
                                    "message",
                                    "Cash out submitted successfully."
                            );

                    String referenceId =
                            object.optString(
                                    "reference_id",
                                    "-"
                            );

                    // A provider-specific status key is tried first, then "status", then
                    // "PENDING"; normalizeStatus later maps the value to one of three labels.
                    String status =
                            object.optString(
                                    "xendit_status",
                                    object.optString(
                                            "status",
                                            "PENDING"
                                    )
                            );

                    // The form is cleared before the dialog opens; the dialog's OK closes the
                    // whole screen.
                    clearForm();
                    showSuccessDialog(
                            message,
                            referenceId,
                            status
                    );

                } catch (Exception e) {
                    showStatus(
                            "Invalid cash out response.",
                            false
                    );
                }
            }

            @Override
            public void onFailure(
                    Call<ResponseBody> call,
                    Throwable t
            ) {
                if (!canHandle(call)) {
                    return;
                }

                // Same unlock as on a response, then a generic connection message; the form keeps
                // what was entered.
                hideProcessing();
                setSubmitting(false);

                showStatus(
                        "Unable to connect to server.",
                        false
                );
            }
        });
    }

    /**
     * Cannot be dismissed by back or an outside tap, so OK, which finishes the activity, is the
     * only way out.
     */
    private void showSuccessDialog(
            String message,
            String referenceId,
            String status
    ) {
        new AlertDialog.Builder(this)
                .setTitle("Cash Out Submitted")
                .setMessage(
                        message +
                                "\n\nReference: " +
                                referenceId +
                                "\nStatus: " +
                                normalizeStatus(status)
                )
                .setCancelable(false)
                .setPositiveButton(
                        "OK",
                        (dialog, which) -> finish()
                )
                .show();
    }

    /**
     * Collapses any server status into SUCCESS, FAILED or PENDING after trimming and upper-casing;
     * " completed " becomes SUCCESS, while null, blank or unlisted values such as "PROCESSING"
     * become PENDING.
     */
    private String normalizeStatus(
            String status
    ) {
        String value =
                status == null
                        ? ""
                        : status.trim().toUpperCase();

        switch (value) {
            case "COMPLETED":
            case "SUCCEEDED":
            case "SUCCESS":
            case "ACCEPTED":
            case "ACTIVE":
            case "RELEASED":
                return "SUCCESS";

            case "FAILED":
            case "REJECTED":
            case "CANCELLED":
            case "EXPIRED":
            case "REVERSED":
                return "FAILED";

            default:
                return "PENDING";
        }
    }

    /**
     * The single place that locks or unlocks the form: the submit button, back button, three
     * fields and the channel selector all follow the flag.
     */
    private void setSubmitting(
            boolean value
    ) {
        submitting = value;

        btnSubmitCashout.setEnabled(!value);
        btnSubmitCashout.setAlpha(value ? 0.6f : 1.0f);
        btnSubmitCashout.setText(
                value
                        ? "Processing..."
                        : "Send Money"
        );

        btnBack.setEnabled(!value);
        etAmount.setEnabled(!value);
        etAccountName.setEnabled(!value);
        etAccountNumber.setEnabled(!value);

        channelSelector.setEnabled(!value);
        channelSelector.setAlpha(value ? 0.6f : 1.0f);
    }

    /**
     * The colors are ARGB ints, green when success is true and red otherwise.
     */
    private void showStatus(
            String message,
            boolean success
    ) {
        txtStatus.setVisibility(View.VISIBLE);
        txtStatus.setText(message);

        txtStatus.setTextColor(
                success
                        ? 0xFF00A651
                        : 0xFFDC2626
        );
    }

    /**
     * Also empties the text, so a later showStatus never shows stale words even briefly.
     */
    private void hideStatus() {
        txtStatus.setVisibility(View.GONE);
        txtStatus.setText("");
    }

    /**
     * Resets only the inputs and the selection; the loaded channel list and the fee stay for the
     * next cash-out.
     */
    private void clearForm() {
        etAmount.setText("");
        etAccountName.setText("");
        etAccountNumber.setText("");

        selectedChannel = null;

        imgSelectedChannel.setImageDrawable(null);
        imgSelectedChannel.setVisibility(View.GONE);
        txtSelectChannel.setVisibility(View.VISIBLE);
    }

    /**
     * Closes the screen; onDestroy then cancels any pending calls.
     */
    private void sessionExpired() {
        hideProcessing();

        Toast.makeText(
                this,
                "Session expired. Please login again.",
                Toast.LENGTH_LONG
        ).show();

        finish();
    }

    /**
     * Produces the Authorization value, for example "Bearer abc" for token "abc".
     */
    private String bearerToken() {
        return "Bearer " + token;
    }

    /** The prefs key of the session token and the two calls; EmployeeCashoutActivity swaps in the employee's. */
    protected String tokenKey() {
        return "customer_token";
    }

    /**
     * Returns an unstarted call; loadCashoutChannels keeps it in channelCall and enqueues it.
     */
    protected Call<ResponseBody> requestChannels(MobileApi api, String authorization) {
        return api.getCustomerCashoutChannels(authorization);
    }

    /**
     * Returns an unstarted call; submitCashout keeps it in cashoutCall and enqueues it.
     */
    protected Call<ResponseBody> requestCashout(MobileApi api, String authorization, Map<String, Object> body) {
        return api.submitCustomerCashout(authorization, body);
    }

    /**
     * Uses the success body for 2xx replies, otherwise the error body, and otherwise a built-in
     * JSON failure whose message becomes the status text. Reading a body with string() consumes
     * it, so each body is read once.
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

        return "{\"success\":false,\"message\":\"Empty server response\"}";
    }

    /**
     * Gate for every callback: the call must exist and not be canceled, and the activity must not
     * be finishing or destroyed.
     */
    private boolean canHandle(
            Call<ResponseBody> call
    ) {
        return call != null
                && !call.isCanceled()
                && !isFinishing()
                && !isDestroyed();
    }

    /**
     * Skips null and already-canceled calls; a canceled call's callbacks are then dropped by
     * canHandle.
     */
    private void cancelCall(
            Call<ResponseBody> call
    ) {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    /**
     * Falls back to "Unknown error" when the throwable or its message is null or blank.
     */
    private String safeMessage(
            Throwable throwable
    ) {
        if (throwable != null
                && throwable.getMessage() != null
                && !throwable.getMessage().trim().isEmpty()) {
            return throwable.getMessage();
        }

        return "Unknown error";
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(6) is 16.5, which rounds to 17.
     */
    private int dp(int value) {
        return Math.round(
                value
                        * getResources()
                        .getDisplayMetrics()
                        .density
        );
    }

    /**
     * Cancels both calls before the activity goes away so their callbacks are ignored, and closes
     * the progress dialog so its window does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        cancelCall(cashoutCall);
        cancelCall(channelCall);
        hideProcessing();

        super.onDestroy();
    }
}
