/*
 * Lets an employee pay a customer whose details come from the launching intent. onCreate reads the
 * stored session token and the recipient extras, and closes the screen if either is missing;
 * otherwise it locks the recipient fields and loads the wallet balance. A tap on send checks the
 * amount against fixed limits and the loaded balance, then shows a confirmation dialog, and only
 * that dialog's Send button posts the payment. Both Retrofit calls are kept in fields so a newer
 * request or onDestroy can cancel an older one, and canHandle drops callbacks for cancelled calls
 * or a closing screen. The submitting flag locks the form and back navigation while a send runs,
 * and a successful answer opens the receipt screen and closes this one.
 */
package com.dorvizo.employee;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EmployeePayCustomerActivity extends AppCompatActivity {

    private MobileApi mobileApi;

    /**
     * Session token read in onCreate; bearerToken prefixes it for every request, and an empty
     * value closes the screen before any call is made.
     */
    private String token = "";
    /**
     * Last balance loaded from or returned by the server; validateAndConfirm refuses amounts above
     * it, and every failed or unreadable wallet response sets it to 0, which blocks any send until
     * a reload succeeds.
     */
    private double walletBalance = 0;

    /**
     * Recipient data from the launching intent. All four must be set (id above 0, strings
     * non-empty after trimming) or onCreate closes the screen, and all four are posted with each
     * send.
     */
    private int recipientCustomerId = 0;
    private String recipientCustomerNo = "";
    private String recipientName = "";
    private String paymentToken = "";

    /**
     * In-flight requests, kept so a new request of the same kind, or onDestroy, can cancel the
     * earlier one.
     */
    private Call<ResponseBody> walletCall;
    private Call<ResponseBody> sendMoneyCall;

    /**
     * Groups thousands and always shows two decimals, e.g. 1234.5 becomes 1,234.50.
     */
    private final DecimalFormat moneyFormat = new DecimalFormat("#,##0.00");

    private Button btnBack;
    private Button btnSendMoney;
    private TextView txtWalletBalance;
    private TextView txtStatus;

    private EditText etAccountNumber;
    private EditText etAccountName;
    private EditText etAmount;
    private EditText etRemarks;

    /**
     * Skips the reload on the onResume that follows onCreate, since onCreate already loads the
     * balance.
     */
    private boolean firstResume = true;
    /**
     * True from the moment a send is posted until its callback runs; while set, it blocks new
     * sends, back navigation and balance reloads on resume.
     */
    private boolean submitting = false;
    /**
     * The key of a send the server has not answered, and the amount and remarks it was for, so
     * confirming the same send again after a failure cannot pay twice.
     */
    private String idempotencyKey;
    /**
     * Holds amount + "|" + remarks with the amount as a double, e.g. 250 and "lunch" give
     * "250.0|lunch".
     */
    private String idempotencyFor = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_employee_send_money);

        SharedPreferences prefs =
                getSharedPreferences("employee_app", MODE_PRIVATE);

        token = prefs.getString("token", "");

        // A missing or blank token ends the screen here, before the API client or views are set
        // up, so no request runs without a session.
        if (token.trim().isEmpty()) {
            Toast.makeText(this, "Employee session not found.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        mobileApi = ApiClient.getClient().create(MobileApi.class);

        bindViews();
        readScannerData();

        // readScannerData must run before this check, because the recipient fields start empty and
        // zero.
        if (!hasValidRecipient()) {
            Toast.makeText(this, "Verified customer recipient is missing.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setupRecipient();
        setupClicks();
        loadWalletBalance();
    }

    private void bindViews() {
        btnBack = findViewById(R.id.btnBack);
        btnSendMoney = findViewById(R.id.btnSendMoney);

        txtWalletBalance = findViewById(R.id.txtWalletBalance);
        txtStatus = findViewById(R.id.txtStatus);

        etAccountNumber = findViewById(R.id.etAccountNumber);
        etAccountName = findViewById(R.id.etAccountName);
        etAmount = findViewById(R.id.etAmount);
        etRemarks = findViewById(R.id.etRemarks);
    }

    /**
     * Copies the recipient extras into fields, trimming strings and turning missing ones into
     * empty text. A null intent leaves the defaults in place, and hasValidRecipient then rejects
     * them.
     */
    private void readScannerData() {
        Intent intent = getIntent();

        if (intent == null) {
            return;
        }

        recipientCustomerId = intent.getIntExtra("recipient_customer_id", 0);
        recipientCustomerNo = safeText(intent.getStringExtra("recipient_customer_no"));
        recipientName = safeText(intent.getStringExtra("recipient_name"));
        paymentToken = safeText(intent.getStringExtra("payment_token"));
    }

    private boolean hasValidRecipient() {
        return recipientCustomerId > 0
                && !recipientCustomerNo.isEmpty()
                && !recipientName.isEmpty()
                && !paymentToken.isEmpty();
    }

    /**
     * Shows the recipient read-only: both fields are disabled and unfocusable so the payee cannot
     * be edited, and they get a fixed dark text color.
     */
    private void setupRecipient() {
        etAccountNumber.setText(recipientCustomerNo);
        etAccountName.setText(recipientName);

        etAccountNumber.setEnabled(false);
        etAccountName.setEnabled(false);
        etAccountNumber.setFocusable(false);
        etAccountName.setFocusable(false);
        etAccountNumber.setTextColor(Color.parseColor("#111827"));
        etAccountName.setTextColor(Color.parseColor("#111827"));

        btnSendMoney.setText("Send Money");

        showStatus("Verified customer recipient", true);
        etAmount.requestFocus();
    }

    private void setupClicks() {
        // Back is ignored while a send is in progress, matching onBackPressed.
        btnBack.setOnClickListener(v -> {
            if (!submitting) {
                finish();
            }
        });

        btnSendMoney.setOnClickListener(v -> validateAndConfirm());
    }

    /**
     * Runs its checks in order: empty, unparsable, below 1, above 10,000, then above the loaded
     * balance. The first failure marks the field or the status line and stops.
     */
    private void validateAndConfirm() {
        if (submitting) {
            return;
        }

        // Commas are stripped before parsing, so "1,500.25" is read as 1500.25.
        String amountText = etAmount.getText().toString().trim().replace(",", "");
        String remarks = etRemarks.getText().toString().trim();

        if (amountText.isEmpty()) {
            etAmount.setError("Enter amount.");
            etAmount.requestFocus();
            return;
        }

        double amount;

        // Text that does not parse as a number, such as "12a", lands in the catch and is reported
        // on the field.
        try {
            amount = Double.parseDouble(amountText);
        } catch (Exception e) {
            etAmount.setError("Enter a valid amount.");
            etAmount.requestFocus();
            return;
        }

        // Limits are plain doubles, so 0.99 is refused and 10000 itself passes.
        if (amount < 1) {
            etAmount.setError("Minimum amount is ₱1.00.");
            etAmount.requestFocus();
            return;
        }

        if (amount > 10000) {
            etAmount.setError("Maximum amount is ₱10,000.");
            etAmount.requestFocus();
            return;
        }

        // Going over the balance is shown on the status line rather than as a field error, e.g.
        // 600 against a balance of 500.00.
        if (amount > walletBalance) {
            showStatus("Insufficient employee wallet balance.", false);
            return;
        }

        showConfirmation(amount, remarks);
    }

    /**
     * Builds the summary from the current fields. Remaining balance is walletBalance minus amount,
     * e.g. 1,000.00 less 250 shows 750.00. Cancel just closes the dialog; only Send calls
     * submitSendMoney.
     */
    private void showConfirmation(double amount, String remarks) {
        StringBuilder message = new StringBuilder();

        message.append("Send money to:")
                .append("\n")
                .append(recipientName)
                .append("\n")
                .append(recipientCustomerNo)
                .append("\n\nAmount: ₱")
                .append(moneyFormat.format(amount))
                .append("\nWallet Balance: ₱")
                .append(moneyFormat.format(walletBalance))
                .append("\nRemaining Balance: ₱")
                .append(moneyFormat.format(walletBalance - amount));

        if (!remarks.isEmpty()) {
            message.append("\n\nRemarks: ")
                    .append(remarks);
        }

        new AlertDialog.Builder(this)
                .setTitle("Confirm Send Money")
                .setMessage(message.toString())
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Send", (dialog, which) -> submitSendMoney(amount, remarks))
                .show();
    }

    /**
     * Fetches the dashboard and takes the balance from its wallet object. Any earlier wallet
     * request is cancelled first, so only the newest response updates the screen.
     */
    private void loadWalletBalance() {
        txtWalletBalance.setText("Loading...");

        cancelCall(walletCall);

        walletCall = mobileApi.getEmployeeAgentDashboard(bearerToken());
        walletCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!canHandle(call)) {
                    return;
                }

                try {
                    // A 401 is acted on before parsing, so an empty or non-JSON body still ends
                    // the session.
                    if (response.code() == 401) {
                        Toast.makeText(EmployeePayCustomerActivity.this, "Session expired.", Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }

                    JSONObject json =
                            new JSONObject(getResponseText(response));

                    // A body with success false shows the server message and zeroes the balance.
                    // This includes the fallback that getResponseText builds when there is no body
                    // at all.
                    if (!json.optBoolean("success", false)) {
                        walletBalance = 0;
                        txtWalletBalance.setText("₱0.00");
                        showStatus(json.optString("message", "Unable to load wallet."), false);
                        return;
                    }

                    JSONObject wallet = json.optJSONObject("wallet");
                    // A missing wallet object or balance field reads as 0.
                    walletBalance = wallet != null ? wallet.optDouble("balance", 0) : 0;
                    txtWalletBalance.setText("₱" + moneyFormat.format(walletBalance));

                } catch (Exception e) {
                    walletBalance = 0;
                    txtWalletBalance.setText("₱0.00");
                    showStatus("Invalid wallet response.", false);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!canHandle(call)) {
                    return;
                }

                walletBalance = 0;
                txtWalletBalance.setText("₱0.00");
                showStatus("Wallet error: " + safeMessage(t), false);
            }
        });
    }

    /**
     * Locks the form, then posts the recipient, amount, remarks and an idempotency key. Each
     * callback unlocks the form first, whatever the outcome.
     */
    private void submitSendMoney(double amount, String remarks) {
        // A second confirmation dialog, opened by a double tap, sends nothing while one runs.
        if (submitting) {
            return;
        }

        setSubmitting(true);

        Map<String, Object> body = new HashMap<>();
        body.put("recipient_customer_id", recipientCustomerId);
        body.put("recipient_customer_no", recipientCustomerNo);
        body.put("recipient_name", recipientName);
        body.put("payment_token", paymentToken);
        body.put("amount", amount);
        body.put("remarks", remarks);
        // A retry of the same send after an error keeps its key, so the server can tell it was
        // already paid; another amount or remarks, or a send the server answered, gets a new key.
        if (idempotencyKey == null || !idempotencyFor.equals(amount + "|" + remarks)) {
            idempotencyKey = UUID.randomUUID().toString();
            idempotencyFor = amount + "|" + remarks;
        }
        body.put("idempotency_key", idempotencyKey);

        // Any earlier send call is cancelled, so its late callback is filtered out by canHandle
        // and cannot unlock the form or open a receipt.
        cancelCall(sendMoneyCall);

        sendMoneyCall = mobileApi.sendEmployeeMoneyToCustomer(bearerToken(), body);
        sendMoneyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!canHandle(call)) {
                    return;
                }

                // Unlocks before parsing, so a malformed body still leaves the form usable.
                setSubmitting(false);

                try {
                    JSONObject json =
                            new JSONObject(getResponseText(response));
                    // The key is cleared only once a body has parsed. A network failure or an
                    // unreadable body keeps it for the retry.
                    idempotencyKey = null;

                    boolean success = json.optBoolean("success", false);

                    if (!success) {
                        showStatus(json.optString("message", "Send money failed."), false);
                        return;
                    }

                    // Takes the server's remaining balance. Without one, it falls back to the
                    // local balance less the amount, floored at 0, e.g. a balance of 1,000 and an
                    // amount of 250 give 750.
                    walletBalance = json.optDouble(
                            "remaining_balance",
                            Math.max(0, walletBalance - amount)
                    );

                    openReceipt(json, amount, remarks);

                } catch (Exception e) {
                    showStatus("Invalid send-money response.", false);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!canHandle(call)) {
                    return;
                }

                setSubmitting(false);
                showStatus("Send money error: " + safeMessage(t), false);
            }
        });
    }

    /**
     * Passes the payment to the receipt screen and closes this one. Date and time come from the
     * response, or from the device clock formatted in US English (full month name, two-digit day,
     * four-digit year) when the server sends them blank or missing.
     */
    private void openReceipt(JSONObject json, double amount, String remarks) {
        String fallbackDate =
                new SimpleDateFormat("MMMM dd, yyyy", Locale.US).format(new Date());

        String fallbackTime =
                new SimpleDateFormat("hh:mm:ss a", Locale.US).format(new Date());

        String transactionDate = firstNonEmpty(
                json.optString("transaction_date", ""),
                fallbackDate
        );

        String transactionTime = firstNonEmpty(
                json.optString("transaction_time", ""),
                fallbackTime
        );

        Intent receiptIntent =
                new Intent(this, EmployeePaymentReceiptActivity.class);

        receiptIntent.putExtra("receipt_title", "Money Sent");
        receiptIntent.putExtra("transaction_type", "EMPLOYEE_TO_CUSTOMER");
        receiptIntent.putExtra("amount", amount);
        receiptIntent.putExtra("recipient_name", recipientName);
        // The customer number goes under the recipient_employee_no key, which the receipt screen
        // shows as the recipient number.
        receiptIntent.putExtra("recipient_employee_no", recipientCustomerNo);
        // A missing reference number shows as "-".
        receiptIntent.putExtra("reference_no", json.optString("reference_no", "-"));
        receiptIntent.putExtra("transaction_date", transactionDate);
        receiptIntent.putExtra("transaction_time", transactionTime);
        receiptIntent.putExtra("remaining_balance", walletBalance);
        receiptIntent.putExtra("remarks", remarks);
        receiptIntent.putExtra("status", "SUCCESS");

        txtWalletBalance.setText("₱" + moneyFormat.format(walletBalance));

        startActivity(receiptIntent);
        finish();
    }

    /**
     * Sets the flag and the controls together, so the form is editable exactly when no send is
     * running. Meanwhile the button dims to 60% and reads "Sending...".
     */
    private void setSubmitting(boolean value) {
        submitting = value;

        btnBack.setEnabled(!value);
        btnSendMoney.setEnabled(!value);
        etAmount.setEnabled(!value);
        etRemarks.setEnabled(!value);

        btnSendMoney.setAlpha(value ? 0.60f : 1.0f);
        btnSendMoney.setText(value ? "Sending..." : "Send Money");
    }

    /**
     * Shows the status line in green for success and red otherwise.
     */
    private void showStatus(String message, boolean success) {
        txtStatus.setVisibility(android.view.View.VISIBLE);
        txtStatus.setText(message);
        txtStatus.setTextColor(Color.parseColor(success ? "#16A34A" : "#DC2626"));
    }

    private String bearerToken() {
        return "Bearer " + token;
    }

    /**
     * Returns the body of a 2xx reply, or else the error body, so server messages sent with error
     * codes are still parsed. With neither, it returns a JSON failure object that callers parse
     * like any other reply.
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
     * A callback is dropped when its call was cancelled or the screen is finishing or destroyed,
     * so no view or state is touched after the user leaves.
     */
    private boolean canHandle(Call<ResponseBody> call) {
        return call != null && !call.isCanceled() && !isFinishing() && !isDestroyed();
    }

    /**
     * Null means no request of that kind has been made yet, and an already cancelled call is left
     * alone.
     */
    private void cancelCall(Call<ResponseBody> call) {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    private String safeText(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Falls back to "Unknown error" for a null throwable or a null or blank message.
     */
    private String safeMessage(Throwable throwable) {
        if (throwable == null
                || throwable.getMessage() == null
                || throwable.getMessage().trim().isEmpty()) {
            return "Unknown error";
        }

        return throwable.getMessage();
    }

    /**
     * Trims both values and returns the first one if it is non-blank, otherwise the trimmed
     * second, which may be empty.
     */
    private String firstNonEmpty(String first, String second) {
        String value = safeText(first);

        if (!value.isEmpty()) {
            return value;
        }

        return safeText(second);
    }

    /**
     * Reloads the balance each time the screen comes back into view after the first time, but not
     * while a send is running.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (firstResume) {
            firstResume = false;
            return;
        }

        if (!submitting && !token.trim().isEmpty()) {
            loadWalletBalance();
        }
    }

    @Override
    public void onBackPressed() {
        // As with the back button, a running send keeps the screen until its result arrives.
        if (!submitting) {
            super.onBackPressed();
        }
    }

    /**
     * Both requests are cancelled so their callbacks, dropped by canHandle, never reach the
     * destroyed views.
     */
    @Override
    protected void onDestroy() {
        cancelCall(walletCall);
        cancelCall(sendMoneyCall);

        super.onDestroy();
    }
}
