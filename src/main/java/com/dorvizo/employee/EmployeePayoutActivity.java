/*
 * Shows an employee's payout balance and wallet balance, lets them move part of the payout into
 * the wallet, and lists past payout transfers. onCreate reads a stored token, then loads the
 * dashboard through the Retrofit service. A transfer is validated against the cached balances and
 * confirmed in a dialog before it is sent. The server's answer updates the balances, and pressing
 * OK in the success dialog reloads the dashboard. The loading and submitting flags make both
 * network entry points refuse to start while either request is running, and canHandle drops
 * callbacks for cancelled calls or a closing activity.
 */
package com.dorvizo.employee;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EmployeePayoutActivity extends AppCompatActivity {

    private MobileApi mobileApi;

    /**
     * Starts empty; onCreate ends the screen if the stored value is blank, so later requests
     * always carry a non-blank value.
     */
    private String token = "";

    private Button btnBack;
    private Button btnTransfer;

    private TextView txtAvailablePayout;
    private TextView txtWalletBalance;
    private TextView txtStatus;
    private TextView txtEmptyHistory;

    private EditText etAmount;

    private LinearLayout payoutHistoryWrap;

    /**
     * Each call is kept so a repeat request can cancel the earlier one and onDestroy can cancel
     * whatever is still running.
     */
    private Call<ResponseBody> dashboardCall;
    private Call<ResponseBody> transferCall;

    /**
     * Cached from the last dashboard or transfer response and read by validation and the confirm
     * dialog. Every load failure resets them to 0, which blocks transfers until a load succeeds.
     */
    private double availablePayout = 0;
    private double walletBalance = 0;

    /**
     * onResume also runs right after onCreate, which has already started a load, so the first
     * resume is skipped to avoid loading twice.
     */
    private boolean firstResume = true;
    private boolean loading = false;
    private boolean submitting = false;

    /**
     * Always two decimals with grouping, so 1234.5 becomes 1,234.50 when the default symbols use
     * comma grouping.
     */
    private final DecimalFormat moneyFormat = new DecimalFormat("#,##0.00");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employee_payout);

        SharedPreferences prefs = getSharedPreferences("employee_app", MODE_PRIVATE);
        token = prefs.getString("token", "");

        // The return skips creating the service and binding views, so no request or click handler
        // is ever set up without a session.
        if (token.trim().isEmpty()) {
            Toast.makeText(this, "Employee session not found.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        mobileApi = ApiClient.getClient().create(MobileApi.class);

        bindViews();
        setupClicks();
        loadPayoutDashboard();
    }

    private void bindViews() {
        btnBack = findViewById(R.id.btnBack);
        btnTransfer = findViewById(R.id.btnTransfer);

        txtAvailablePayout = findViewById(R.id.txtAvailablePayout);
        txtWalletBalance = findViewById(R.id.txtWalletBalance);
        txtStatus = findViewById(R.id.txtStatus);
        txtEmptyHistory = findViewById(R.id.txtEmptyHistory);

        etAmount = findViewById(R.id.etAmount);

        payoutHistoryWrap = findViewById(R.id.payoutHistoryWrap);
    }

    private void setupClicks() {
        // Ignored while a transfer is running so the screen stays open to show its result;
        // setSubmitting also disables the button then.
        btnBack.setOnClickListener(v -> {
            if (!submitting) finish();
        });

        btnTransfer.setOnClickListener(v -> validateAndConfirmTransfer());
    }

    /**
     * Checks run in order, and the first failure stops the flow: field text, then parse, then
     * sign, then payout availability, then upper bound. Only the last two depend on the cached
     * balances.
     */
    private void validateAndConfirmTransfer() {
        if (loading || submitting) return;

        // Grouping commas are stripped so an entry such as "1,500.25" parses as 1500.25.
        String amountText = etAmount.getText().toString().trim().replace(",", "");

        if (amountText.isEmpty()) {
            etAmount.setError("Enter transfer amount.");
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

        if (amount <= 0) {
            etAmount.setError("Amount must be greater than zero.");
            etAmount.requestFocus();
            return;
        }

        // An empty payout is checked before the upper bound so it gets its own message instead of
        // "exceeds".
        if (availablePayout <= 0) {
            showStatus("No payout balance available.", false);
            return;
        }

        if (amount > availablePayout) {
            showStatus("Amount exceeds available payout balance.", false);
            return;
        }

        // A local preview only, for example wallet 200 plus amount 150 shows 350. After the
        // transfer, the server's wallet_balance is used when present.
        double expectedWalletBalance = walletBalance + amount;

        // The amount is captured for the positive button. transferPayout repeats the flag check
        // because a resume reload may start while the dialog is open.
        new AlertDialog.Builder(this)
                .setTitle("Confirm Transfer")
                .setMessage(
                        "Transfer Amount: ₱" + moneyFormat.format(amount) +
                                "\n\nAvailable Payout: ₱" + moneyFormat.format(availablePayout) +
                                "\nCurrent Wallet: ₱" + moneyFormat.format(walletBalance) +
                                "\nNew Wallet Balance: ₱" + moneyFormat.format(expectedWalletBalance)
                )
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Transfer", (dialog, which) -> transferPayout(amount))
                .show();
    }

    private void loadPayoutDashboard() {
        // Returns without doing anything while a transfer runs, so a reload cannot replace
        // balances the transfer response is about to set.
        if (loading || submitting) return;

        loading = true;

        // Placeholders and a disabled Transfer button cover the time until the callback, so no
        // transfer can be validated against stale numbers.
        txtAvailablePayout.setText("Loading...");
        txtWalletBalance.setText("Loading...");
        clearPayoutHistory();
        txtEmptyHistory.setVisibility(View.VISIBLE);
        txtEmptyHistory.setText("Loading payout history...");

        btnTransfer.setEnabled(false);
        btnTransfer.setAlpha(0.6f);

        // A cancelled earlier call still gets a callback, but canHandle rejects it because
        // isCanceled is true.
        cancelCall(dashboardCall);

        dashboardCall = mobileApi.getEmployeeAgentDashboard(bearerToken());

        dashboardCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!canHandle(call)) return;

                // The flag is cleared and the button restored before parsing, so a parse failure
                // still leaves the screen usable.
                loading = false;
                restoreTransferButton();

                try {
                    // The 401 check comes before parsing, so a 401 whose body is not JSON still
                    // ends in the session-expired branch.
                    if (response.code() == 401) {
                        Toast.makeText(EmployeePayoutActivity.this, "Session expired. Please login again.", Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }

                    // For a non-2xx reply getResponseText returns the error body, so a server
                    // message in it still reaches the status line.
                    JSONObject json = new JSONObject(getResponseText(response));

                    // A missing or false success flag zeroes both balances, which blocks transfers
                    // until the next successful load.
                    if (!json.optBoolean("success", false)) {
                        availablePayout = 0;
                        walletBalance = 0;

                        txtAvailablePayout.setText("₱0.00");
                        txtWalletBalance.setText("₱0.00");

                        txtEmptyHistory.setVisibility(View.VISIBLE);
                        txtEmptyHistory.setText("No payout history found.");

                        showStatus(json.optString("message", "Unable to load payout."), false);
                        return;
                    }

                    JSONObject wallet = json.optJSONObject("wallet");

                    // Any missing or non-numeric value falls back to 0.
                    walletBalance = wallet != null ? wallet.optDouble("balance", 0) : 0;

                    if (wallet != null) {
                        // total_earned is preferred. If it is absent, payout_earnings is used, so
                        // a wallet holding only {"payout_earnings": 80} gives 80, and one with
                        // neither gives 0.
                        availablePayout = wallet.optDouble("total_earned", wallet.optDouble("payout_earnings", 0));
                    } else {
                        availablePayout = 0;
                    }

                    txtAvailablePayout.setText("₱" + moneyFormat.format(availablePayout));
                    txtWalletBalance.setText("₱" + moneyFormat.format(walletBalance));

                    // A missing array arrives as null, which showPayoutHistory treats as empty.
                    JSONArray transactions = json.optJSONArray("recent_transactions");
                    showPayoutHistory(transactions);

                } catch (Exception e) {
                    // Reached on unreadable body text or any JSON error; it resets the screen the
                    // same way as an unsuccessful reply.
                    availablePayout = 0;
                    walletBalance = 0;

                    txtAvailablePayout.setText("₱0.00");
                    txtWalletBalance.setText("₱0.00");

                    txtEmptyHistory.setVisibility(View.VISIBLE);
                    txtEmptyHistory.setText("No payout history found.");

                    showStatus("Invalid payout response.", false);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network or conversion failure: the same zeroed state as an unsuccessful reply,
                // plus the throwable's message.
                if (!canHandle(call)) return;

                loading = false;
                restoreTransferButton();

                availablePayout = 0;
                walletBalance = 0;

                txtAvailablePayout.setText("₱0.00");
                txtWalletBalance.setText("₱0.00");

                txtEmptyHistory.setVisibility(View.VISIBLE);
                txtEmptyHistory.setText("No payout history found.");

                showStatus("Payout error: " + safeMessage(t), false);
            }
        });
    }

    /**
     * Posts one transfer and applies the reply. Only the confirm dialog calls it, after
     * validation.
     */
    private void transferPayout(double amount) {
        if (loading || submitting) return;

        // Set before the request starts, so the button, Back and the amount field are locked for
        // its whole lifetime.
        setSubmitting(true);
        // Clears any earlier error so only this transfer's outcome is shown.
        hideStatus();

        Map<String, Object> body = new HashMap<>();
        // The amount is sent as the only field of the request body, as the parsed double.
        body.put("amount", amount);

        cancelCall(transferCall);

        transferCall = mobileApi.employeePayoutTransfer(
                bearerToken(),
                body
        );

        transferCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!canHandle(call)) return;

                // Cleared before parsing so the inputs unlock on every outcome, including a bad
                // body.
                setSubmitting(false);

                try {
                    if (response.code() == 401) {
                        Toast.makeText(EmployeePayoutActivity.this, "Session expired. Please login again.", Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }

                    JSONObject json = new JSONObject(getResponseText(response));

                    if (!json.optBoolean("success", false)) {
                        showStatus(json.optString("message", "Payout transfer failed."), false);
                        return;
                    }

                    // Server values win. Without them the local fallback runs: wallet 200,
                    // available 500 and amount 200 give wallet 400 and remaining 300. Math.max
                    // keeps the remaining payout from going below 0.
                    walletBalance = json.optDouble("wallet_balance", walletBalance + amount);
                    availablePayout = json.optDouble("remaining_payout", Math.max(0, availablePayout - amount));

                    String msg = json.optString("message", "Payout transferred successfully.");
                    String referenceNo = json.optString("reference_no", "-");

                    txtAvailablePayout.setText("₱" + moneyFormat.format(availablePayout));
                    txtWalletBalance.setText("₱" + moneyFormat.format(walletBalance));

                    // The field is emptied only on success, so a failed amount stays for a retry.
                    etAmount.setText("");

                    showStatus(msg + "\nReference: " + referenceNo, true);

                    // Not cancelable, so the only way out is OK, which reloads the dashboard and
                    // brings the history list up to date with the new transfer.
                    new AlertDialog.Builder(EmployeePayoutActivity.this)
                            .setTitle("Transfer Successful")
                            .setMessage(
                                    "₱" + moneyFormat.format(amount) + " was transferred to your wallet." +
                                            "\n\nReference: " + referenceNo +
                                            "\nWallet Balance: ₱" + moneyFormat.format(walletBalance) +
                                            "\nRemaining Payout: ₱" + moneyFormat.format(availablePayout)
                            )
                            .setCancelable(false)
                            .setPositiveButton("OK", (dialog, which) -> loadPayoutDashboard())
                            .show();

                } catch (Exception e) {
                    // Only the status line changes; balances and the amount field keep their
                    // earlier values.
                    showStatus("Invalid payout transfer response.", false);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure leaves the balances as they were, since the transfer's
                // outcome is unknown.
                if (!canHandle(call)) return;

                setSubmitting(false);
                showStatus("Transfer error: " + safeMessage(t), false);
            }
        });
    }

    /**
     * Rebuilds the history list from scratch. Only rows whose transaction_type equals
     * PAYOUT_TRANSFER, ignoring case, are shown, and non-object entries are skipped. With three
     * rows of which one matches, one card appears and the empty label is hidden.
     */
    private void showPayoutHistory(JSONArray transactions) {
        clearPayoutHistory();

        if (transactions == null || transactions.length() == 0) {
            txtEmptyHistory.setVisibility(View.VISIBLE);
            txtEmptyHistory.setText("No payout history found.");
            return;
        }

        int count = 0;

        for (int i = 0; i < transactions.length(); i++) {
            JSONObject row = transactions.optJSONObject(i);

            if (row == null) continue;

            String transactionType = row.optString("transaction_type", "");

            if (!"PAYOUT_TRANSFER".equalsIgnoreCase(transactionType)) {
                continue;
            }

            addHistoryItem(row);
            count++;
        }

        txtEmptyHistory.setVisibility(count == 0 ? View.VISIBLE : View.GONE);

        if (count == 0) {
            txtEmptyHistory.setText("No payout history found.");
        }
    }

    /**
     * Builds one card in code: a top row with a fixed title and the amount, then the reference and
     * timestamp below. Sizes go through dp so spacing matches on every screen density.
     */
    private void addHistoryItem(JSONObject row) {
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setPadding(dp(12), dp(10), dp(12), dp(10));

        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        itemParams.topMargin = dp(8);
        item.setLayoutParams(itemParams);
        item.setBackgroundResource(R.drawable.bg_customer_input);

        LinearLayout topRow = new LinearLayout(this);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView title = new TextView(this);
        title.setText("Payout to Wallet");
        title.setTextSize(13);
        title.setTextColor(Color.parseColor("#111111"));
        title.setTypeface(null, android.graphics.Typeface.BOLD);

        // Zero width with weight 1 lets the title take the leftover space, which pushes the amount
        // to the right edge.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1
        );
        title.setLayoutParams(titleParams);

        TextView amount = new TextView(this);
        // Always shown with a plus sign, since every listed row is money moved into the wallet. A
        // missing amount shows as +₱0.00.
        amount.setText("+₱" + moneyFormat.format(row.optDouble("amount", 0)));
        amount.setTextSize(13);
        amount.setTextColor(Color.parseColor("#00A651"));
        amount.setTypeface(null, android.graphics.Typeface.BOLD);

        topRow.addView(title);
        topRow.addView(amount);

        TextView details = new TextView(this);
        details.setText(
                "Reference: " + row.optString("reference_no", "-") +
                        "\n" + row.optString("created_at", "-")
        );
        details.setTextSize(11);
        details.setTextColor(Color.parseColor("#6B7280"));

        LinearLayout.LayoutParams detailsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        detailsParams.topMargin = dp(5);
        details.setLayoutParams(detailsParams);

        item.addView(topRow);
        item.addView(details);

        payoutHistoryWrap.addView(item);
    }

    private void clearPayoutHistory() {
        payoutHistoryWrap.removeAllViews();
    }

    /**
     * Locks or unlocks Transfer, Back and the amount field together and switches the button label
     * to match.
     */
    private void setSubmitting(boolean value) {
        submitting = value;

        btnTransfer.setEnabled(!value);
        btnBack.setEnabled(!value);
        etAmount.setEnabled(!value);

        btnTransfer.setAlpha(value ? 0.6f : 1.0f);
        btnTransfer.setText(value ? "Transferring..." : "Transfer");
    }

    /**
     * Touches only the button, not the submitting flag or other views; the dashboard callbacks use
     * it to undo the lock set at the start of a load.
     */
    private void restoreTransferButton() {
        btnTransfer.setEnabled(true);
        btnTransfer.setAlpha(1.0f);
        btnTransfer.setText("Transfer");
    }

    private void showStatus(String message, boolean success) {
        txtStatus.setVisibility(View.VISIBLE);
        txtStatus.setText(message);
        txtStatus.setTextColor(Color.parseColor(success ? "#16A34A" : "#DC2626"));
    }

    private void hideStatus() {
        txtStatus.setVisibility(View.GONE);
        txtStatus.setText("");
    }

    private String bearerToken() {
        return "Bearer " + token;
    }

    /**
     * The body can be read only once, so each callback calls this a single time. When neither body
     * is present, a built-in failure JSON sends parsing down the unsuccessful path.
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
     * Rejects callbacks for cancelled calls or a finishing or destroyed activity, so views are
     * never updated after the screen is closing.
     */
    private boolean canHandle(Call<ResponseBody> call) {
        return call != null && !call.isCanceled() && !isFinishing() && !isDestroyed();
    }

    /**
     * Null and already-cancelled calls are skipped, so onDestroy can call this before any request
     * has been made.
     */
    private void cancelCall(Call<ResponseBody> call) {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    /**
     * Falls back to a fixed text when the throwable or its message is null or blank.
     */
    private String safeMessage(Throwable throwable) {
        if (throwable != null && throwable.getMessage() != null && !throwable.getMessage().trim().isEmpty()) {
            return throwable.getMessage();
        }

        return "Unknown error";
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(12) is 33.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (firstResume) {
            firstResume = false;
            return;
        }

        // Refreshes on return to the screen, unless a request is running, so balances changed
        // elsewhere are picked up.
        if (!loading && !submitting && !token.trim().isEmpty()) {
            loadPayoutDashboard();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling here makes the pending callbacks see isCanceled and return without touching
        // the destroyed views.
        cancelCall(dashboardCall);
        cancelCall(transferCall);
        super.onDestroy();
    }
}
