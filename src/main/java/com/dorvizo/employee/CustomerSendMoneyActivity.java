/*
 * Lets a signed-in customer pay a recipient whose details arrive as intent extras: an employee,
 * another customer, or a merchant, which is a customer whose status reads MERCHANT. onCreate
 * requires a stored token and a complete recipient, then shows the masked name, loads the wallet
 * balance and focuses the amount field. validateAndConfirm checks the amount against fixed limits
 * and the loaded balance, and showConfirmation opens a dialog whose confirm button is the only
 * path into submitSendMoney. A successful send opens the receipt screen and closes this one. The
 * submitting flag locks the form while a send is in flight, and both held calls are cancelled when
 * replaced or when the activity is destroyed.
 */
package com.dorvizo.employee;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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

public class CustomerSendMoneyActivity extends AppCompatActivity {

    /**
     * Merchant has no id extra of its own: it is a customer recipient whose recipient_status
     * equals MERCHANT, and it is sent through the customer endpoint.
     */
    private static final String TYPE_CUSTOMER = "CUSTOMER";
    private static final String TYPE_EMPLOYEE = "EMPLOYEE";
    private static final String TYPE_MERCHANT = "MERCHANT";

    private Button btnBack;
    private Button btnSendMoney;

    private TextView txtWalletBalance;
    private TextView txtStatus;

    private EditText etAccountNumber;
    private EditText etAccountName;
    private EditText etAmount;
    private EditText etRemarks;

    private MobileApi mobileApi;

    /**
     * Kept so that a new request can cancel the previous one of the same kind, and so that
     * onDestroy can cancel both.
     */
    private Call<ResponseBody> walletCall;
    private Call<ResponseBody> sendMoneyCall;

    /**
     * Session token read in onCreate; bearerToken prefixes it with "Bearer " for every request.
     */
    private String token = "";

    /**
     * Last balance reported by the server, or 0 after any failed load; since validateAndConfirm
     * rejects amounts above it and the minimum is 1, a failed load blocks every send until a
     * reload succeeds.
     */
    private double walletBalance = 0;

    /**
     * Filled only by readScannerData; an empty string means the extra was absent, which
     * hasValidRecipient rejects.
     */
    private String recipientType = "";
    private int recipientId = 0;
    private String recipientNo = "";
    private String recipientName = "";
    private String recipientStatus = "";
    private String paymentToken = "";
    private String recipientPhoto = "";
    /**
     * Set only for an employee recipient; companyName is forwarded to the receipt.
     */
    private String position = "";
    private String companyName = "";
    private String branchName = "";
    private String employmentStatus = "";

    /**
     * Skips the reload on the onResume that directly follows onCreate, because onCreate has
     * already started a balance load.
     */
    private boolean firstResume = true;
    /**
     * True from confirmation until the send is answered; it stops a second submit, the back button
     * and the resume-time reload.
     */
    private boolean submitting = false;
    /**
     * The key of a send the server has not answered, and the payment it was for, so confirming
     * the same payment again after a failure cannot send it twice.
     */
    private String idempotencyKey;
    /**
     * Key and payment description are replaced together in submitSendMoney.
     */
    private String idempotencyFor = "";

    /**
     * Grouped thousands and two decimals, e.g. 12345.5 formats as "12,345.50".
     */
    private final DecimalFormat moneyFormat = new DecimalFormat("#,##0.00");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_send_money);

        SharedPreferences prefs = getSharedPreferences("employee_app", MODE_PRIVATE);
        // Prefers the customer_token entry and falls back to token; missing both gives "".
        token = prefs.getString("customer_token", prefs.getString("token", ""));

        // finish alone does not stop onCreate, so the return keeps views and requests from being
        // set up without a session.
        if (token.trim().isEmpty()) {
            Toast.makeText(this, "Customer session not found.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        mobileApi = ApiClient.getClient().create(MobileApi.class);

        bindViews();
        // Must run before hasValidRecipient and setupRecipient, which only read the fields it
        // fills.
        readScannerData();

        // For example, a scan without payment_token ends here before any request is made.
        if (!hasValidRecipient()) {
            Toast.makeText(this, "Verified recipient information is missing.", Toast.LENGTH_LONG).show();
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
     * The employee id takes precedence: when recipient_employee_id is above 0 the customer extras
     * are never read. Absent int extras read as 0, so with neither id nothing is set and
     * recipientType stays empty.
     */
    private void readScannerData() {
        Intent intent = getIntent();

        if (intent == null) {
            return;
        }

        int employeeId = intent.getIntExtra("recipient_employee_id", 0);

        if (employeeId > 0) {
            recipientType = TYPE_EMPLOYEE;
            recipientId = employeeId;
            recipientNo = safeText(intent.getStringExtra("recipient_employee_no"));
            recipientName = safeText(intent.getStringExtra("recipient_name"));
            recipientPhoto = safeText(intent.getStringExtra("recipient_photo"));
            position = safeText(intent.getStringExtra("position"));
            companyName = safeText(intent.getStringExtra("company_name"));
            branchName = safeText(intent.getStringExtra("branch_name"));
            employmentStatus = safeText(intent.getStringExtra("employment_status"));
            // For employees the employment status doubles as the status passed on to the receipt.
            recipientStatus = employmentStatus;
            paymentToken = safeText(intent.getStringExtra("payment_token"));
            return;
        }

        int customerId = intent.getIntExtra("recipient_customer_id", 0);

        if (customerId > 0) {
            recipientId = customerId;
            recipientNo = safeText(intent.getStringExtra("recipient_customer_no"));
            recipientName = safeText(intent.getStringExtra("recipient_name"));
            recipientStatus = safeText(intent.getStringExtra("recipient_status"));
            paymentToken = safeText(intent.getStringExtra("payment_token"));

            // Compared ignoring case, so "merchant" also selects the merchant type.
            recipientType = "MERCHANT".equalsIgnoreCase(recipientStatus)
                    ? TYPE_MERCHANT
                    : TYPE_CUSTOMER;
        }
    }

    private boolean hasValidRecipient() {
        // All five values must be present; text was trimmed by safeText, so a whitespace-only
        // extra counts as missing.
        return recipientId > 0
                && !recipientNo.isEmpty()
                && !recipientName.isEmpty()
                && !paymentToken.isEmpty()
                && !recipientType.isEmpty();
    }

    private void setupRecipient() {
        // The account-number field and status line are hidden, and the name field shows the masked
        // name and cannot be edited.
        String displayName = maskRecipientName(recipientName);

        etAccountName.setText(displayName);
        etAccountName.setEnabled(false);
        etAccountName.setFocusable(false);
        etAccountName.setTextColor(Color.parseColor("#111827"));

        etAccountNumber.setVisibility(View.GONE);
        txtStatus.setVisibility(View.GONE);

        if (TYPE_MERCHANT.equals(recipientType)) {
            btnSendMoney.setText("Pay Merchant");
        } else {
            btnSendMoney.setText("Continue");
        }

        etAmount.requestFocus();

        // The keyboard is requested twice: by the soft input mode now and by an explicit
        // SHOW_IMPLICIT request posted 250 ms later.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        etAmount.postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

            if (imm != null) {
                imm.showSoftInput(etAmount, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 250);
    }

    // Shows only the start of the first name and surname, e.g. "Abc**. De**".
    private String maskRecipientName(String name) {
        // Whitespace runs collapse to one space before splitting, so "Abcd  Efg Hij" gives three
        // parts; middle parts are dropped and the last is the surname, giving "Abc**. Hi**". An
        // empty or null name gives "Recipient".
        String cleanName = safeText(name).replaceAll("\\s+", " ");

        if (cleanName.isEmpty()) {
            return "Recipient";
        }

        String[] parts = cleanName.split(" ");
        String firstNamePart = parts[0];
        String surnamePart = parts.length > 1 ? parts[parts.length - 1] : "";

        String maskedFirstName = maskFirstName(firstNamePart);

        if (surnamePart.isEmpty()) {
            return maskedFirstName;
        }

        String maskedSurname = maskSurname(surnamePart);

        return maskedFirstName + ". " + maskedSurname;
    }

    private String maskFirstName(String firstName) {
        String name = safeText(firstName);

        // Names of two characters or fewer are shown whole, e.g. "Al" gives "Al**"; longer names
        // keep three, "Abcd" gives "Abc**".
        if (name.length() <= 2) {
            return name + "**";
        }

        return name.substring(0, 3) + "**";
    }

    private String maskSurname(String surname) {
        String name = safeText(surname);

        // With one character or fewer the whole name is kept; past this check the length is at
        // least 2, so two characters show, "Hij" gives "Hi**".
        if (name.length() <= 1) {
            return name + "**";
        }

        int visibleLength = Math.min(2, name.length());
        return name.substring(0, visibleLength) + "**";
    }

    private void setupClicks() {
        btnBack.setOnClickListener(v -> {
            // Ignored during a send so the screen cannot be left with a payment pending;
            // setSubmitting also disables the button.
            if (!submitting) {
                finish();
            }
        });

        btnSendMoney.setOnClickListener(v -> validateAndConfirm());
    }

    private void validateAndConfirm() {
        // Checks run in order: empty, number format, minimum, maximum, balance; the first failure
        // stops, and only an amount passing all of them opens the dialog.
        if (submitting) {
            return;
        }

        // Commas are removed so "1,500.50" parses as 1500.5.
        String amountText = etAmount.getText().toString().trim().replace(",", "");
        String remarks = etRemarks.getText().toString().trim();

        if (amountText.isEmpty()) {
            etAmount.setError("Enter amount.");
            etAmount.requestFocus();
            return;
        }

        double amount;

        try {
            amount = Double.parseDouble(amountText);
        } catch (Exception e) {
            etAmount.setError("Enter a valid amount.");
            etAmount.requestFocus();
            return;
        }

        // Accepted range is 1 to 10000 inclusive; both bounds report on the field itself.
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

        // Insufficient balance is reported on the status line instead of the field.
        if (amount > walletBalance) {
            showStatus("Insufficient customer wallet balance.", false);
            return;
        }

        showConfirmation(amount, remarks);
    }

    private void showConfirmation(double amount, String remarks) {
        // One dialog layout serves all three recipient kinds; only its labels and title change.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_confirm_merchant_payment, null, false);

        TextView txtDialogTitle = dialogView.findViewById(R.id.txtDialogTitle);
        TextView txtDialogRecipientType = dialogView.findViewById(R.id.txtDialogRecipientType);
        TextView txtDialogRecipientName = dialogView.findViewById(R.id.txtDialogRecipientName);
        TextView txtDialogAmount = dialogView.findViewById(R.id.txtDialogAmount);
        TextView txtDialogRemainingBalance = dialogView.findViewById(R.id.txtDialogRemainingBalance);
        TextView txtDialogRemarks = dialogView.findViewById(R.id.txtDialogRemarks);
        Button btnDialogCancel = dialogView.findViewById(R.id.btnDialogCancel);
        Button btnDialogConfirm = dialogView.findViewById(R.id.btnDialogConfirm);

        String recipientLabel;
        String confirmTitle;
        String confirmButton;
        String maskedRecipientName = maskRecipientName(recipientName);

        if (TYPE_MERCHANT.equals(recipientType)) {
            recipientLabel = "Merchant";
            confirmTitle = "Confirm Merchant Payment";
            confirmButton = "Pay Merchant";
        } else if (TYPE_EMPLOYEE.equals(recipientType)) {
            recipientLabel = "Employee";
            confirmTitle = "Confirm Employee Payment";
            confirmButton = "Pay Employee";
        } else {
            recipientLabel = "Customer";
            confirmTitle = "Confirm Money Transfer";
            confirmButton = "Send Money";
        }

        // Only for display; e.g. balance 500 and amount 120.5 show "₱379.50". After a successful
        // send the server's remaining_balance replaces this estimate.
        double remainingBalance = walletBalance - amount;

        txtDialogTitle.setText(confirmTitle);
        txtDialogRecipientType.setText(recipientLabel);
        txtDialogRecipientName.setText(maskedRecipientName);
        txtDialogAmount.setText("₱" + moneyFormat.format(amount));
        txtDialogRemainingBalance.setText("₱" + moneyFormat.format(remainingBalance));

        // The caller already trimmed remarks; the note appears only when some text remains.
        if (!remarks.trim().isEmpty()) {
            txtDialogRemarks.setVisibility(View.VISIBLE);
            txtDialogRemarks.setText("Note\n" + remarks.trim());
        } else {
            txtDialogRemarks.setVisibility(View.GONE);
        }

        btnDialogConfirm.setText(confirmButton);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(true)
                .create();

        btnDialogCancel.setOnClickListener(v -> dialog.dismiss());

        // Amount and remarks are those captured when validation passed, so edits made while the
        // dialog is open do not change what is sent.
        btnDialogConfirm.setOnClickListener(v -> {
            dialog.dismiss();
            submitSendMoney(amount, remarks);
        });

        // Runs once the dialog has a window; the width is the screen minus 24 dp each side, e.g.
        // density 2 and 1080 px give 1080 − 96 = 984 px.
        dialog.setOnShowListener(shown -> {
            if (dialog.getWindow() == null) {
                return;
            }

            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            int horizontalMargin = (int) (24 * getResources().getDisplayMetrics().density);
            int screenWidth = getResources().getDisplayMetrics().widthPixels;

            dialog.getWindow().setLayout(
                    screenWidth - (horizontalMargin * 2),
                    WindowManager.LayoutParams.WRAP_CONTENT
            );
        });

        dialog.show();
    }

    private void loadWalletBalance() {
        txtWalletBalance.setText("Loading...");

        // Cancelling the earlier load means its late callback is dropped by canHandle, so only the
        // newest result updates the balance.
        cancelCall(walletCall);
        walletCall = mobileApi.getCustomerDashboard(bearerToken());

        walletCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!canHandle(call)) return;

                try {
                    // getResponseText supplies a failure JSON when there is no body, so an empty
                    // response reaches the success=false branch.
                    JSONObject json = new JSONObject(getResponseText(response));

                    // A 401 closes the screen, since no send can succeed without a session.
                    if (response.code() == 401) {
                        Toast.makeText(
                                CustomerSendMoneyActivity.this,
                                "Session expired. Please login again.",
                                Toast.LENGTH_LONG
                        ).show();
                        finish();
                        return;
                    }

                    // Any unsuccessful answer resets the balance to 0, which blocks sending until
                    // a later reload succeeds.
                    if (!json.optBoolean("success", false)) {
                        walletBalance = 0;
                        txtWalletBalance.setText("₱0.00");
                        showStatus(json.optString("message", "Unable to load wallet."), false);
                        return;
                    }

                    walletBalance = extractWalletBalance(json);
                    txtWalletBalance.setText("₱" + moneyFormat.format(walletBalance));

                } catch (Exception e) {
                    walletBalance = 0;
                    txtWalletBalance.setText("₱0.00");
                    showStatus("Invalid wallet response.", false);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!canHandle(call)) return;

                walletBalance = 0;
                txtWalletBalance.setText("₱0.00");
                showStatus("Wallet error: " + safeMessage(t), false);
            }
        });
    }

    private double extractWalletBalance(JSONObject json) {
        // Lookup order: wallet.balance, then wallet.wallet_balance; data.wallet_balance, then
        // data.balance; then the same two keys at top level, else 0. A present wallet object is
        // used even if it holds neither key, giving 0.
        JSONObject wallet = json.optJSONObject("wallet");

        if (wallet != null) {
            return wallet.optDouble("balance", wallet.optDouble("wallet_balance", 0));
        }

        JSONObject data = json.optJSONObject("data");

        if (data != null) {
            return data.optDouble("wallet_balance", data.optDouble("balance", 0));
        }

        return json.optDouble("wallet_balance", json.optDouble("balance", 0));
    }

    private void submitSendMoney(double amount, String remarks) {
        // The form is locked before the body is built so a second tap cannot start another send.
        setSubmitting(true);

        Map<String, Object> body = new HashMap<>();
        body.put("payment_token", paymentToken);
        body.put("amount", amount);
        body.put("remarks", remarks);
        body.put("recipient_type", recipientType);
        // A retry of the same payment after an error keeps its key, so the server can tell it was
        // already sent; another amount or remarks, or a send the server answered, gets a new key.
        String payment = recipientType + "|" + recipientId + "|" + amount + "|" + remarks;
        if (idempotencyKey == null || !idempotencyFor.equals(payment)) {
            idempotencyKey = UUID.randomUUID().toString();
            idempotencyFor = payment;
        }
        body.put("idempotency_key", idempotencyKey);

        // Any send still pending is cancelled; its onFailure then sees isCanceled and shows
        // nothing.
        cancelCall(sendMoneyCall);

        // Employees go to the employee endpoint; customers and merchants share the customer
        // endpoint, which also receives recipient_status.
        if (TYPE_EMPLOYEE.equals(recipientType)) {
            body.put("recipient_employee_id", recipientId);
            body.put("recipient_employee_no", recipientNo);
            body.put("recipient_name", recipientName);

            sendMoneyCall = mobileApi.sendCustomerMoneyToEmployee(bearerToken(), body);
        } else {
            body.put("recipient_customer_id", recipientId);
            body.put("recipient_customer_no", recipientNo);
            body.put("recipient_name", recipientName);
            body.put("recipient_status", recipientStatus);

            sendMoneyCall = mobileApi.sendCustomerMoneyToCustomer(bearerToken(), body);
        }

        if (sendMoneyCall == null) {
            setSubmitting(false);
            showStatus("Unable to create payment request.", false);
            return;
        }

        sendMoneyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (isFinishing() || isDestroyed()) return;

                // Unlocked before reading the body, so every outcome below, including an
                // exception, leaves the form usable.
                setSubmitting(false);

                String rawResponse = "";

                try {
                    if (response.isSuccessful() && response.body() != null) {
                        rawResponse = response.body().string();
                    } else if (response.errorBody() != null) {
                        rawResponse = response.errorBody().string();
                    }

                    Log.e("SEND_MONEY_RESPONSE", "HTTP CODE: " + response.code() + "\nRAW RESPONSE:\n" + rawResponse);

                    // Returning here keeps idempotencyKey, because it is cleared only after the
                    // body parses as JSON, so retrying the same payment reuses the key.
                    if (rawResponse == null || rawResponse.trim().isEmpty()) {
                        showStatus("Empty payment response. HTTP " + response.code(), false);
                        return;
                    }

                    JSONObject json = new JSONObject(rawResponse);
                    // Any answer that parses as JSON, even an error or a 401, clears the key, so
                    // the next confirmation generates a new one.
                    idempotencyKey = null;

                    if (response.code() == 401) {
                        showStatus(
                                json.optString("message", "Session expired. Please login again."),
                                false
                        );
                        return;
                    }

                    // Both the HTTP status and the body's success flag must agree before the
                    // payment counts as done.
                    if (!response.isSuccessful() || !json.optBoolean("success", false)) {
                        showStatus(json.optString("message", "Payment failed. HTTP " + response.code()), false);
                        return;
                    }

                    // The server's remaining_balance is preferred; otherwise the local estimate is
                    // floored at 0, e.g. 50 − 80 gives 0.
                    walletBalance = json.optDouble(
                            "remaining_balance",
                            Math.max(0, walletBalance - amount)
                    );

                    openReceipt(json, amount, remarks);

                } catch (Exception e) {
                    Log.e("SEND_MONEY_PARSE_ERROR", "HTTP CODE: " + response.code() + "\nRAW RESPONSE:\n" + rawResponse, e);

                    showStatus("Payment response error: " + safeMessage(e), false);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;

                setSubmitting(false);

                // A cancelled send shows nothing; after other failures the key is kept, so
                // retrying the same payment reuses it.
                if (call.isCanceled()) {
                    return;
                }

                showStatus("Send money error: " + safeMessage(t), false);
            }
        });
    }

    private void openReceipt(JSONObject json, double amount, String remarks) {
        // Used only when the server omits transaction_date or transaction_time; they give the
        // phone's time as full month name, two-digit day and year, and 12-hour time with seconds.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a", Locale.US);

        String currentDate = dateFormat.format(new Date());
        String currentTime = timeFormat.format(new Date());

        String serverDate = json.optString("transaction_date", "");
        String serverTime = json.optString("transaction_time", "");

        String finalDate = firstNonEmpty(serverDate, currentDate);
        String finalTime = firstNonEmpty(serverTime, currentTime);

        Intent intent = new Intent(this, EmployeePaymentReceiptActivity.class);

        intent.putExtra(
                "receipt_title",
                TYPE_MERCHANT.equals(recipientType) ? "Merchant Payment Successful" : "Payment Successful"
        );
        intent.putExtra("transaction_type", getTransactionType());
        intent.putExtra("amount", amount);
        // The receipt receives the masked name, and the recipient number under the
        // recipient_employee_no key for all three kinds.
        intent.putExtra("recipient_name", maskRecipientName(recipientName));
        intent.putExtra("recipient_employee_no", recipientNo);
        intent.putExtra("recipient_status", recipientStatus);
        intent.putExtra("reference_no", json.optString("reference_no", "-"));
        intent.putExtra("transaction_date", finalDate);
        intent.putExtra("transaction_time", finalTime);
        intent.putExtra("remaining_balance", walletBalance);
        intent.putExtra("remarks", remarks);
        intent.putExtra("company_name", companyName);
        intent.putExtra("status", "SUCCESS");

        txtWalletBalance.setText("₱" + moneyFormat.format(walletBalance));

        startActivity(intent);
        // Finishing after starting the receipt means going back from it does not return to this
        // filled-in form.
        finish();
    }

    private String getTransactionType() {
        // Labels match those chosen in showConfirmation.
        if (TYPE_EMPLOYEE.equals(recipientType)) {
            return "Employee";
        }

        if (TYPE_MERCHANT.equals(recipientType)) {
            return "Merchant";
        }

        return "Customer";
    }

    private void setSubmitting(boolean value) {
        // While true every input and both buttons are disabled and the send button reads
        // "Processing..."; clearing it restores the label setupRecipient chose.
        submitting = value;

        btnBack.setEnabled(!value);
        btnSendMoney.setEnabled(!value);
        etAmount.setEnabled(!value);
        etRemarks.setEnabled(!value);

        btnSendMoney.setAlpha(value ? 0.6f : 1f);
        btnSendMoney.setText(
                value
                        ? "Processing..."
                        : TYPE_MERCHANT.equals(recipientType)
                        ? "Pay Merchant"
                        : "Continue"
        );
    }

    private void showStatus(String message, boolean success) {
        txtStatus.setVisibility(View.VISIBLE);
        txtStatus.setText(message);
        // The flag picks green or red; each call in this class passes false.
        txtStatus.setTextColor(Color.parseColor(success ? "#16A34A" : "#DC2626"));
    }

    private String bearerToken() {
        return "Bearer " + token;
    }

    private String getResponseText(Response<ResponseBody> response) throws IOException {
        // A body can be read only once, so this is its single read: the success body, else the
        // error body, else a fixed failure JSON.
        if (response.isSuccessful() && response.body() != null) {
            return response.body().string();
        }

        if (response.errorBody() != null) {
            return response.errorBody().string();
        }

        return "{\"success\":false,\"message\":\"Empty server response\"}";
    }

    private boolean canHandle(Call<ResponseBody> call) {
        // Rejects callbacks from calls cancelled by a newer request or onDestroy, and any that
        // arrive while the activity is closing.
        return call != null && !call.isCanceled() && !isFinishing() && !isDestroyed();
    }

    private void cancelCall(Call<ResponseBody> call) {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    private String safeText(String value) {
        // Null becomes "" and other text is trimmed, so later isEmpty checks also catch
        // whitespace-only values.
        return value == null ? "" : value.trim();
    }

    private String safeMessage(Throwable t) {
        // Null, missing or blank messages all show as "Unknown error".
        return t == null || t.getMessage() == null || t.getMessage().trim().isEmpty()
                ? "Unknown error"
                : t.getMessage();
    }

    private String firstNonEmpty(String first, String second) {
        String value = safeText(first);

        if (!value.isEmpty()) {
            return value;
        }

        return safeText(second);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Later resumes reload the balance, e.g. after returning from another screen, unless a
        // send is in flight.
        if (firstResume) {
            firstResume = false;
            return;
        }

        if (!submitting && !token.trim().isEmpty()) {
            loadWalletBalance();
        }
    }

    @Override
    protected void onDestroy() {
        // Pending callbacks then find the calls cancelled and change nothing.
        cancelCall(walletCall);
        cancelCall(sendMoneyCall);
        super.onDestroy();
    }
}
