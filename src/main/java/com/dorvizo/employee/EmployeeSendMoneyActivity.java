/*
 * Lets a signed-in employee send money from their wallet, either to a recipient typed in by hand
 * or to one passed in from a scan, and opens a receipt screen when the server reports success.
 * onCreate reads the stored token, then the launching intent's extras decide between a locked
 * scan-to-pay mode and free entry, and the wallet balance is fetched in the background. A tap on
 * the send button runs validation, then a confirmation dialog, then submitSendMoney, which posts
 * the transfer with an idempotency key. The submitting flag is shared by both buttons, system back
 * and onResume, so nothing else starts while a send is running. Each network callback first calls
 * canHandle, so calls that were cancelled, or that finish after the activity is closing, change
 * nothing.
 */
package com.dorvizo.employee;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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

public class EmployeeSendMoneyActivity extends AppCompatActivity {

    private EditText etAccountNumber;
    private EditText etAccountName;
    private EditText etAmount;
    private EditText etRemarks;

    private Button btnBack;
    private Button btnSendMoney;
    private TextView txtWalletBalance;
    private TextView txtStatus;

    /**
     * Read once in onCreate; when it is blank the activity closes before any view is bound or any
     * call is made.
     */
    private String token = "";
    /**
     * The last balance the server reported. It stays 0 until a load succeeds and is reset to 0
     * after any failed load, so until then every amount fails the balance check.
     */
    private double walletBalance = 0;
    /**
     * True only when the intent asked for scan-to-pay and carried all the recipient data
     * readScannerData requires.
     */
    private boolean scanToPay = false;
    /**
     * Skips the onResume that follows onCreate, because onCreate has already started a balance
     * load.
     */
    private boolean firstResume = true;
    /**
     * Set and cleared only through setSubmitting, which also locks and unlocks the controls.
     */
    private boolean submitting = false;
    /**
     * The key of a send the server has not answered, and the payment it was for, so confirming
     * the same payment again after a failure cannot send it twice.
     */
    private String idempotencyKey;
    /**
     * The joined recipient, amount and remarks string that the current key belongs to; it is empty
     * before the first send.
     */
    private String idempotencyFor = "";

    /**
     * These come from the scanner extras. In manual mode they stay 0 or empty, but they are still
     * sent with every request.
     */
    private int recipientEmployeeId = 0;
    private String recipientEmployeeNo = "";
    private String recipientName = "";
    private String recipientPhoto = "";
    private String companyName = "";
    private String branchName = "";
    private String paymentToken = "";

    /**
     * The latest call of each kind is kept so it can be cancelled before it is replaced and in
     * onDestroy.
     */
    private Call<ResponseBody> walletCall;
    private Call<ResponseBody> sendMoneyCall;

    private MobileApi mobileApi;

    /**
     * Grouping with exactly two decimals, so 12345.5 is shown as "12,345.50".
     */
    private final DecimalFormat moneyFormat = new DecimalFormat("#,##0.00");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employee_send_money);

        SharedPreferences prefs = getSharedPreferences("employee_app", MODE_PRIVATE);
        token = prefs.getString("token", "");

        if (token.trim().isEmpty()) {
            Toast.makeText(this, "Employee session not found.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Created only after the token check, so a screen without a session never builds the API.
        mobileApi = ApiClient.getClient().create(MobileApi.class);

        // bindViews must run first because the later steps touch views, and readScannerData must
        // run before setupScreenMode because the mode depends on the flags it sets.
        bindViews();
        readScannerData();
        setupScreenMode();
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

    private void readScannerData() {
        Intent intent = getIntent();

        if (intent == null) {
            return;
        }

        // Missing extras fall back to false, 0, or, through safeText, an empty trimmed string.
        scanToPay = intent.getBooleanExtra("scan_to_pay", false);
        recipientEmployeeId = intent.getIntExtra("recipient_employee_id", 0);
        recipientEmployeeNo = safeText(intent.getStringExtra("recipient_employee_no"));
        recipientName = safeText(intent.getStringExtra("recipient_name"));
        recipientPhoto = safeText(intent.getStringExtra("recipient_photo"));
        companyName = safeText(intent.getStringExtra("company_name"));
        branchName = safeText(intent.getStringExtra("branch_name"));
        paymentToken = safeText(intent.getStringExtra("payment_token"));

        // Scan-to-pay is all or nothing: a positive id, an employee number, a name and a payment
        // token are all required. Photo, company and branch are optional.
        if (scanToPay) {
            boolean hasRequiredData =
                    recipientEmployeeId > 0
                            && !recipientEmployeeNo.isEmpty()
                            && !recipientName.isEmpty()
                            && !paymentToken.isEmpty();

            // With incomplete data, every scanner field is cleared so the screen behaves as plain
            // manual entry.
            if (!hasRequiredData) {
                scanToPay = false;
                recipientEmployeeId = 0;
                recipientEmployeeNo = "";
                recipientName = "";
                recipientPhoto = "";
                companyName = "";
                branchName = "";
                paymentToken = "";
            }
        }
    }

    private void setupScreenMode() {
        if (!scanToPay) {
            btnSendMoney.setText("Send Money");
            return;
        }

        // The recipient is filled in from the scan and locked, so only the amount and remarks can
        // be edited.
        etAccountNumber.setText(recipientEmployeeNo);
        etAccountName.setText(recipientName);

        etAccountNumber.setEnabled(false);
        etAccountName.setEnabled(false);

        etAccountNumber.setFocusable(false);
        etAccountName.setFocusable(false);

        // The text colour is set explicitly so the locked fields still show dark text.
        etAccountNumber.setTextColor(Color.parseColor("#111827"));
        etAccountName.setTextColor(Color.parseColor("#111827"));

        btnSendMoney.setText("Pay Now");

        // With company "X" and branch "Y" the banner reads the verified line, then "X • Y" on the
        // next line. With only a branch, the separator follows the first line directly.
        StringBuilder status = new StringBuilder();
        status.append("Verified OCTAPAY recipient");

        if (!companyName.isEmpty()) {
            status.append("\n");
            status.append(companyName);
        }

        if (!branchName.isEmpty()) {
            status.append(" • ");
            status.append(branchName);
        }

        showStatus(status.toString(), true);

        etAmount.requestFocus();
    }

    private void setupClicks() {
        // While a send is running the back button does nothing, so the screen stays open until the
        // result arrives.
        btnBack.setOnClickListener(v -> {
            if (submitting) {
                return;
            }

            finish();
        });

        btnSendMoney.setOnClickListener(v -> validateAndConfirmSendMoney());
    }

    private void validateAndConfirmSendMoney() {
        if (submitting) {
            return;
        }

        // In scan mode the status line holds the recipient banner, so it is only cleared in manual
        // mode.
        if (!scanToPay) {
            hideStatus();
        }

        String accountNumber = text(etAccountNumber);
        String accountName = text(etAccountName);
        // Grouping commas are stripped, so "1,500.50" parses as 1500.5.
        String amountText = text(etAmount).replace(",", "");
        String remarks = text(etRemarks);

        if (accountNumber.isEmpty()) {
            etAccountNumber.setError("Enter recipient employee number.");
            etAccountNumber.requestFocus();
            return;
        }

        if (accountName.isEmpty()) {
            etAccountName.setError("Enter recipient account name.");
            etAccountName.requestFocus();
            return;
        }

        if (amountText.isEmpty()) {
            etAmount.setError("Enter amount.");
            etAmount.requestFocus();
            return;
        }

        double amount;

        try {
            // Any parse failure, such as "12a", shows an inline error and stops here.
            amount = Double.parseDouble(amountText);
        } catch (Exception e) {
            etAmount.setError("Enter a valid amount.");
            etAmount.requestFocus();
            return;
        }

        // The accepted range is 1 to 10000 inclusive. Amounts with more than two decimals are not
        // rejected here.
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

        // Compared with the last loaded balance, which is 0 if loading failed, so this check
        // blocks sending until a balance has been loaded.
        if (amount > walletBalance) {
            showStatus("Insufficient wallet balance.", false);
            return;
        }

        // The values checked here are the ones the dialog passes on, so text edited while the
        // dialog is open is not sent.
        showConfirmation(accountNumber, accountName, amount, remarks);
    }

    private void showConfirmation(
            String accountNumber,
            String accountName,
            double amount,
            String remarks
    ) {
        // Inflated without a parent because the AlertDialog becomes the container through setView.
        View dialogView = getLayoutInflater().inflate(
                R.layout.dialog_confirm_merchant_payment,
                null,
                false
        );

        TextView txtDialogTitle = dialogView.findViewById(R.id.txtDialogTitle);
        TextView txtDialogRecipientType = dialogView.findViewById(R.id.txtDialogRecipientType);
        TextView txtDialogRecipientName = dialogView.findViewById(R.id.txtDialogRecipientName);
        TextView txtDialogAmount = dialogView.findViewById(R.id.txtDialogAmount);
        TextView txtDialogRemainingBalance = dialogView.findViewById(R.id.txtDialogRemainingBalance);
        TextView txtDialogRemarks = dialogView.findViewById(R.id.txtDialogRemarks);
        Button btnDialogCancel = dialogView.findViewById(R.id.btnDialogCancel);
        Button btnDialogConfirm = dialogView.findViewById(R.id.btnDialogConfirm);

        txtDialogTitle.setText(scanToPay ? "Confirm Employee Payment" : "Confirm Send Money");
        txtDialogRecipientType.setText(scanToPay ? "Employee" : "Recipient");
        txtDialogRecipientName.setText(accountName);
        txtDialogAmount.setText("₱" + moneyFormat.format(amount));
        // A local estimate only: with a balance of 500 and an amount of 120.5, it shows "₱379.50".
        txtDialogRemainingBalance.setText("₱" + moneyFormat.format(walletBalance - amount));

        if (!remarks.trim().isEmpty()) {
            txtDialogRemarks.setVisibility(View.VISIBLE);
            txtDialogRemarks.setText("Note\n" + remarks.trim());
        } else {
            txtDialogRemarks.setVisibility(View.GONE);
        }

        btnDialogConfirm.setText(scanToPay ? "Pay Employee" : "Send Money");

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(true)
                .create();

        btnDialogCancel.setOnClickListener(v -> dialog.dismiss());

        // The dialog closes before submitSendMoney runs, and the submitting check there stops a
        // second dialog from sending again.
        btnDialogConfirm.setOnClickListener(v -> {
            dialog.dismiss();
            submitSendMoney(accountNumber, accountName, amount, remarks);
        });

        // The size is set in the show listener because the window is only laid out once the dialog
        // shows. For example, at density 2.0 the margins are 48 px each, so a 1080 px screen gives
        // a 984 px wide dialog.
        dialog.setOnShowListener(ignored -> {
            if (dialog.getWindow() == null) {
                return;
            }

            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            int horizontalMarginDp = 24;
            float density = getResources().getDisplayMetrics().density;
            int horizontalMarginPx = (int) (horizontalMarginDp * density);
            int screenWidth = getResources().getDisplayMetrics().widthPixels;

            dialog.getWindow().setLayout(
                    screenWidth - (horizontalMarginPx * 2),
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        });

        dialog.show();
    }

    private void loadWalletBalance() {
        txtWalletBalance.setText("Loading...");

        // Cancelling the previous load means that if two loads overlap, only the newest updates
        // the balance; canHandle drops the older callbacks.
        cancelCall(walletCall);

        walletCall = mobileApi.getEmployeeAgentDashboard(bearerToken());

        walletCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(
                    @NonNull Call<ResponseBody> call,
                    @NonNull Response<ResponseBody> response
            ) {
                if (!canHandle(call)) {
                    return;
                }

                try {
                    // An expired session closes the screen without reading the body.
                    if (response.code() == 401) {
                        Toast.makeText(
                                EmployeeSendMoneyActivity.this,
                                "Session expired. Please login again.",
                                Toast.LENGTH_LONG
                        ).show();

                        finish();
                        return;
                    }

                    // For non-2xx replies this returns the error body, so the server's own message
                    // can be shown below.
                    String body = getResponseText(response);
                    JSONObject json = new JSONObject(body);

                    // A reply without "success": true resets the balance to 0 and shows the server
                    // message or a default one.
                    if (!json.optBoolean("success", false)) {
                        walletBalance = 0;
                        txtWalletBalance.setText("₱0.00");
                        showStatus(json.optString("message", "Unable to load wallet."), false);
                        return;
                    }

                    JSONObject wallet = json.optJSONObject("wallet");
                    // A missing wallet object counts as a balance of 0.
                    walletBalance = wallet != null ? wallet.optDouble("balance", 0) : 0;

                    txtWalletBalance.setText("₱" + moneyFormat.format(walletBalance));

                } catch (Exception e) {
                    // Unparsable JSON is handled like a failed load.
                    walletBalance = 0;
                    txtWalletBalance.setText("₱0.00");
                    showStatus("Invalid wallet response.", false);
                }
            }

            @Override
            public void onFailure(
                    @NonNull Call<ResponseBody> call,
                    @NonNull Throwable t
            ) {
                if (!canHandle(call)) {
                    return;
                }

                // Network errors also reset the balance, which blocks sending until a later resume
                // reloads it.
                walletBalance = 0;
                txtWalletBalance.setText("₱0.00");
                showStatus("Wallet error: " + safeMessage(t), false);
            }
        });
    }

    private void submitSendMoney(
            String accountNumber,
            String accountName,
            double amount,
            String remarks
    ) {
        // A second confirmation dialog, opened by a double tap, sends nothing while one runs.
        if (submitting) {
            return;
        }

        // The controls are locked before the request is built, so no further taps reach the form.
        setSubmitting(true);

        if (!scanToPay) {
            hideStatus();
        }

        // Remarks are sent untrimmed, while the account fields were already trimmed by text().
        Map<String, Object> body = new HashMap<>();
        body.put("account_number", accountNumber);
        body.put("account_name", accountName);
        body.put("amount", amount);
        body.put("remarks", remarks);

        body.put("scan_to_pay", scanToPay);
        body.put("recipient_employee_id", recipientEmployeeId);
        body.put("payment_token", paymentToken);
        // A retry of the same payment after an error keeps its key, so the server can tell it was
        // already sent; another recipient, amount or remarks, or a send the server answered, gets
        // a new key.
        String payment = accountNumber + "|" + accountName + "|" + amount + "|" + remarks;
        if (idempotencyKey == null || !idempotencyFor.equals(payment)) {
            idempotencyKey = UUID.randomUUID().toString();
            idempotencyFor = payment;
        }
        body.put("idempotency_key", idempotencyKey);

        // Cancels any earlier send call still tracked, so only this call's callbacks are handled.
        cancelCall(sendMoneyCall);

        sendMoneyCall = mobileApi.sendEmployeeMoney(bearerToken(), body);

        sendMoneyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(
                    @NonNull Call<ResponseBody> call,
                    @NonNull Response<ResponseBody> response
            ) {
                if (!canHandle(call)) {
                    return;
                }

                // The controls are unlocked before parsing, so the form is usable again whatever
                // the reply says.
                setSubmitting(false);

                try {
                    String responseText = getResponseText(response);
                    JSONObject json = new JSONObject(responseText);
                    // The key is dropped only once a reply parses as JSON, whether it reports
                    // success or not. On onFailure, or if the body cannot be parsed, the key is
                    // kept, so a retry of the same payment reuses it.
                    idempotencyKey = null;

                    if (!json.optBoolean("success", false)) {
                        showStatus(json.optString("message", "Send money failed."), false);
                        return;
                    }

                    // The server's remaining_balance is preferred. Otherwise the local estimate is
                    // floored at 0, so a balance of 50 and an amount of 80 gives 0.
                    walletBalance = json.optDouble(
                            "remaining_balance",
                            Math.max(0, walletBalance - amount)
                    );

                    JSONObject recipient = json.optJSONObject("recipient");

                    String finalRecipientNo = accountNumber;
                    String finalRecipientName = accountName;

                    // The server's recipient details replace the entered ones when present;
                    // missing keys fall back to what was typed.
                    if (recipient != null) {
                        finalRecipientNo = recipient.optString("employee_no", accountNumber);
                        finalRecipientName = recipient.optString("full_name", accountName);
                    }

                    Intent receiptIntent = new Intent(
                            EmployeeSendMoneyActivity.this,
                            EmployeePaymentReceiptActivity.class
                    );

                    receiptIntent.putExtra(
                            "receipt_title",
                            scanToPay ? "Payment Successful" : "Money Sent"
                    );
                    receiptIntent.putExtra(
                            "transaction_type",
                            scanToPay ? "SCAN_TO_PAY" : "SEND_MONEY"
                    );
                    receiptIntent.putExtra("amount", amount);
                    receiptIntent.putExtra("recipient_name", finalRecipientName);
                    receiptIntent.putExtra("recipient_employee_no", finalRecipientNo);
                    receiptIntent.putExtra("reference_no", json.optString("reference_no", "-"));
                    // The date and time come from the server when it sends them, otherwise from
                    // the device clock formatted in US English.
                    receiptIntent.putExtra(
                            "transaction_date",
                            firstNonEmpty(
                                    json.optString("transaction_date", ""),
                                    new SimpleDateFormat("MMMM dd, yyyy", Locale.US).format(new Date())
                            )
                    );
                    receiptIntent.putExtra(
                            "transaction_time",
                            firstNonEmpty(
                                    json.optString("transaction_time", ""),
                                    new SimpleDateFormat("hh:mm:ss a", Locale.US).format(new Date())
                            )
                    );
                    receiptIntent.putExtra("remaining_balance", walletBalance);
                    receiptIntent.putExtra("remarks", remarks);
                    receiptIntent.putExtra("company_name", companyName);
                    receiptIntent.putExtra("status", "SUCCESS");

                    txtWalletBalance.setText("₱" + moneyFormat.format(walletBalance));

                    // The activity finishes after starting the receipt, so going back from the
                    // receipt does not return to this form.
                    startActivity(receiptIntent);
                    finish();

                } catch (Exception e) {
                    showStatus("Invalid send-money response.", false);
                }
            }

            @Override
            public void onFailure(
                    @NonNull Call<ResponseBody> call,
                    @NonNull Throwable t
            ) {
                if (!canHandle(call)) {
                    return;
                }

                setSubmitting(false);
                showStatus("Send money error: " + safeMessage(t), false);
            }
        });
    }

    private void setSubmitting(boolean value) {
        submitting = value;

        btnBack.setEnabled(!value);
        btnSendMoney.setEnabled(!value);
        etAmount.setEnabled(!value);
        etRemarks.setEnabled(!value);

        // In scan mode the recipient fields stay disabled even after the lock is released.
        if (!scanToPay) {
            etAccountNumber.setEnabled(!value);
            etAccountName.setEnabled(!value);
        } else {
            etAccountNumber.setEnabled(false);
            etAccountName.setEnabled(false);
        }

        // Dimmed while running and restored to full opacity with the button label for the current
        // mode.
        btnSendMoney.setAlpha(value ? 0.60f : 1.0f);

        if (value) {
            btnSendMoney.setText(scanToPay ? "Processing Payment..." : "Sending...");
        } else {
            btnSendMoney.setText(scanToPay ? "Pay Now" : "Send Money");
        }
    }

    private void showStatus(String message, boolean success) {
        txtStatus.setVisibility(View.VISIBLE);
        txtStatus.setText(message);
        // Green for success, red for errors.
        txtStatus.setTextColor(Color.parseColor(success ? "#16A34A" : "#DC2626"));
    }

    private void hideStatus() {
        txtStatus.setVisibility(View.GONE);
        txtStatus.setText("");
    }

    private String text(EditText editText) {
        return editText.getText().toString().trim();
    }

    private String bearerToken() {
        return "Bearer " + token;
    }

    /**
     * A response body can only be read once, so each response is read through here a single time.
     * With no body at all, the fallback JSON leads callers down their failure path with a default
     * message.
     */
    private String getResponseText(Response<ResponseBody> response) throws IOException {
        if (response.isSuccessful() && response.body() != null) {
            return response.body().string();
        }

        if (response.errorBody() != null) {
            return response.errorBody().string();
        }

        return "{\"success\":false}";
    }

    private boolean canHandle(Call<ResponseBody> call) {
        // False for a null or cancelled call or a closing activity, so late callbacks change no
        // fields or views.
        return call != null
                && !call.isCanceled()
                && !isFinishing()
                && !isDestroyed();
    }

    private void cancelCall(Call<ResponseBody> call) {
        // Calls that are null or already cancelled are left alone, so this can run on calls that
        // were never started.
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    private String safeText(String value) {
        // Null becomes an empty string, so later isEmpty checks need no null test.
        return value == null ? "" : value.trim();
    }

    private String firstNonEmpty(String preferred, String fallback) {
        // Both values are trimmed, so a preferred value that is only spaces falls through to the
        // fallback.
        String first = safeText(preferred);

        if (!first.isEmpty()) {
            return first;
        }

        return safeText(fallback);
    }

    private String safeMessage(Throwable t) {
        // Used in status text so a throwable without a message still shows readable text.
        if (t == null || t.getMessage() == null) {
            return "Unknown error";
        }

        return t.getMessage();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // From the second resume on, for example after returning from another app, the balance is
        // reloaded.
        if (firstResume) {
            firstResume = false;
            return;
        }

        // No reload while a send is running, so the balance shown is not replaced mid-send.
        if (submitting) {
            return;
        }

        if (!token.trim().isEmpty()) {
            loadWalletBalance();
        }
    }

    /**
     * Like the back button, system back is ignored while a send is running, so the screen stays
     * until the result arrives.
     */
    @Override
    public void onBackPressed() {
        if (!submitting) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Both calls are cancelled, so any callbacks that still arrive fail canHandle and do
        // nothing.
        cancelCall(walletCall);
        cancelCall(sendMoneyCall);

        super.onDestroy();
    }
}
