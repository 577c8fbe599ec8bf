/*
 * Shows the signed-in customer's transaction history. The history is fetched once and then
 * filtered on the device by a type spinner and a status spinner. onCreate reads the session token,
 * binds the views, fills the spinners and starts the request. A successful response replaces
 * allHistory and calls renderHistory; each later spinner change reruns renderHistory on that
 * cached array without a new request. showEmpty clears the list and shows a message when the token
 * is missing, the server fails, the reply cannot be parsed or no row passes the filters. tokenKey
 * and requestHistory are the overridable points for another kind of account.
 */
package com.dorvizo.employee;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CustomerHistoryActivity extends AppCompatActivity {

    private String token = "";
    private MobileApi mobileApi;

    private Button btnBack;
    private Spinner spType;
    private Spinner spStatus;
    private LinearLayout historyWrap;
    private TextView txtEmptyHistory;

    /**
     * The most recent request, kept so a reload or onDestroy can cancel it; a cancelled call's
     * callbacks are then dropped by canHandle.
     */
    private Call<ResponseBody> historyCall;

    /**
     * Starts as an empty array, so rendering before any response shows "No history found." A
     * successful response replaces it as a whole.
     */
    private JSONArray allHistory = new JSONArray();
    private final DecimalFormat moneyFormat = new DecimalFormat("#,##0.00");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_history);

        SharedPreferences prefs = getSharedPreferences("employee_app", MODE_PRIVATE);
        // Falls back to the shared "token" key when the subclass key is absent. If both are
        // missing the token is "" and loadHistory stops with the missing-token message.
        token = prefs.getString(tokenKey(), prefs.getString("token", ""));

        mobileApi = ApiClient.getClient().create(MobileApi.class);

        // Views must be bound before setupFilters and setupClicks use them, and loading comes last
        // so that showEmpty and renderHistory find real views.
        bindViews();
        setupFilters();
        setupClicks();
        loadHistory();
    }

    private void bindViews() {
        btnBack = findViewById(R.id.btnBack);
        spType = findViewById(R.id.spType);
        spStatus = findViewById(R.id.spStatus);
        historyWrap = findViewById(R.id.historyWrap);
        txtEmptyHistory = findViewById(R.id.txtEmptyHistory);
    }

    private void setupClicks() {
        btnBack.setOnClickListener(v -> finish());
    }

    /**
     * The labels double as filter keys. "ALL" turns a filter off, type labels go through
     * matchesType's substring rules, and status labels must equal the row's upper-cased status.
     */
    private void setupFilters() {
        String[] types = new String[]{
                "ALL",
                "TOPUP",
                "PAYMENT",
                "CASHOUT",
                "PAYOUT",
                "AUTO"
        };

        String[] statuses = new String[]{
                "ALL",
                "SUCCESS",
                "PAID",
                "POSTED",
                "PENDING",
                "APPROVED",
                "FAILED"
        };

        spType.setAdapter(new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                types
        ));

        spStatus.setAdapter(new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                statuses
        ));

        // Both spinners rerender from allHistory only, so changing a filter never triggers another
        // network call.
        spType.setOnItemSelectedListener(new HistorySpinnerListener(this::renderHistory));
        spStatus.setOnItemSelectedListener(new HistorySpinnerListener(this::renderHistory));
    }

    private void loadHistory() {
        if (token.trim().isEmpty()) {
            showEmpty("Login token is missing.");
            return;
        }

        // Cancelling the older call makes isCanceled true for it, so its late callback cannot
        // overwrite newer results.
        if (historyCall != null) {
            historyCall.cancel();
        }

        historyCall = requestHistory(mobileApi, "Bearer " + token);

        historyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!canHandle(call)) return;

                try {
                    // The body may come from errorBody, so an HTTP error whose JSON has success
                    // false still shows the server's message. Text that is not JSON throws and
                    // lands in the catch below.
                    JSONObject json = new JSONObject(getResponseText(response));

                    if (!json.optBoolean("success", false)) {
                        showEmpty(json.optString("message", "History failed."));
                        return;
                    }

                    JSONArray history = json.optJSONArray("history");
                    // A missing or non-array "history" becomes an empty array, which renders as
                    // "No history found." rather than failing.
                    allHistory = history != null ? history : new JSONArray();

                    renderHistory();

                } catch (Exception e) {
                    showEmpty("Invalid history response.");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                if (!canHandle(call)) return;

                showEmpty("Unable to connect to server.");
            }
        });
    }

    private void renderHistory() {
        // The list is cleared on every render so repeated filter changes do not stack duplicate
        // cards.
        historyWrap.removeAllViews();

        String typeFilter = selected(spType, "ALL");
        String statusFilter = selected(spStatus, "ALL");

        List<JSONObject> filtered = new ArrayList<>();

        for (int i = 0; i < allHistory.length(); i++) {
            JSONObject row = allHistory.optJSONObject(i);
            if (row == null) continue;

            // Missing fields become "", which passes only the "ALL" filters because every
            // matchesType branch needs a substring and "" never equals a status label.
            String source = row.optString("source_type", "").toUpperCase(Locale.US);
            String status = row.optString("status", "").toUpperCase(Locale.US);

            // For example, source "gcash_topup" becomes "GCASH_TOPUP", and with the filter TOPUP
            // it is kept because it contains "TOPUP".
            boolean typeOk = "ALL".equals(typeFilter) || matchesType(source, typeFilter);
            // Status filtering is an exact match on the upper-cased status, so a filter of
            // "PAID" does not keep "UNPAID".
            boolean statusOk = "ALL".equals(statusFilter) || status.equals(statusFilter);

            if (typeOk && statusOk) {
                filtered.add(row);
            }
        }

        if (filtered.isEmpty()) {
            showEmpty("No history found.");
            return;
        }

        txtEmptyHistory.setVisibility(View.GONE);

        for (JSONObject row : filtered) {
            addHistoryCard(row);
        }
    }

    /**
     * Matching is by substring, so one source can fall under several filters: "AUTO_PAYMENT"
     * passes both PAYMENT and AUTO. A filter label outside the switch keeps every row.
     */
    private boolean matchesType(String source, String filter) {
        source = source == null ? "" : source.toUpperCase(Locale.US);
        filter = filter == null ? "" : filter.toUpperCase(Locale.US);

        switch (filter) {
            case "TOPUP":
                return source.contains("TOPUP")
                        || source.contains("XENDIT")
                        || source.contains("GCASH")
                        || source.contains("MAYA")
                        || source.contains("UNIONBANK")
                        || source.contains("BPI");

            case "PAYMENT":
                return source.contains("PAYMENT")
                        || source.contains("BILL")
                        || source.contains("RECEIVER");

            case "CASHOUT":
                return source.contains("CASHOUT");

            case "PAYOUT":
                return source.contains("PAYOUT")
                        || source.contains("PAYROLL")
                        || source.contains("COMMISSION")
                        || source.contains("TRANSFER");

            case "AUTO":
                return source.contains("AUTO");

            default:
                return true;
        }
    }

    private void addHistoryCard(JSONObject row) {
        View card = getLayoutInflater().inflate(
                R.layout.row_customer_history,
                historyWrap,
                false
        );

        TextView txtIcon = card.findViewById(R.id.txtIcon);
        TextView txtTitle = card.findViewById(R.id.txtTitle);
        TextView txtCode = card.findViewById(R.id.txtCode);
        TextView txtDate = card.findViewById(R.id.txtDate);
        TextView txtAmount = card.findViewById(R.id.txtAmount);
        TextView txtStatus = card.findViewById(R.id.txtStatus);

        String source = row.optString("source_type", "transaction");
        String code = row.optString("code", "-");
        String date = row.optString("transaction_date", "-");
        String status = row.optString("status", "-");
        // The amount prefers total_amount, then amount, then 0. A row with only amount 1500 shows
        // "₱1,500.00" through the "#,##0.00" pattern.
        double amount = row.optDouble("total_amount", row.optDouble("amount", 0));

        txtIcon.setText(iconForSource(source));
        txtTitle.setText(cleanTitle(source));
        // optString never yields null here because of the "-" default, but a code present as blank
        // text still shows "Reference: -".
        txtCode.setText(code == null || code.trim().isEmpty() ? "Reference: -" : "Reference: " + code);
        txtDate.setText(date);
        txtAmount.setText("₱" + moneyFormat.format(amount));
        txtStatus.setText(status.toUpperCase(Locale.US));
        // The label is upper-cased for display, while colorForStatus gets the raw status and
        // upper-cases it itself.
        txtStatus.setTextColor(colorForStatus(status));

        historyWrap.addView(card);
    }

    private void showEmpty(String message) {
        historyWrap.removeAllViews();
        txtEmptyHistory.setText(message);
        txtEmptyHistory.setVisibility(View.VISIBLE);
    }

    /**
     * Falls back when the spinner has no selection, so render treats it as "ALL".
     */
    private String selected(Spinner spinner, String fallback) {
        return spinner.getSelectedItem() == null
                ? fallback
                : spinner.getSelectedItem().toString();
    }

    /**
     * The first match wins in this order, so "auto_cashout" gets the cashout arrow and not the
     * auto bolt. Top-up sources fall through to the peso sign.
     */
    private String iconForSource(String source) {
        source = source == null ? "" : source.toLowerCase(Locale.US);

        if (source.contains("cashout")) return "↙";
        if (source.contains("payout") || source.contains("payroll") || source.contains("transfer")) return "⇄";
        if (source.contains("auto")) return "⚡";
        if (source.contains("bill") || source.contains("payment")) return "🧾";

        return "₱";
    }

    /**
     * Underscores become spaces and each word is capitalised, so "bill_payment" gives "Bill
     * Payment". Empty pieces from doubled spaces are skipped, and trim drops the trailing space.
     */
    private String cleanTitle(String source) {
        if (source == null || source.trim().isEmpty()) {
            return "Transaction";
        }

        String[] parts = source.replace("_", " ")
                .toLowerCase(Locale.US)
                .split(" ");

        StringBuilder title = new StringBuilder();

        for (String part : parts) {
            if (!part.isEmpty()) {
                title.append(Character.toUpperCase(part.charAt(0)))
                        .append(part.substring(1))
                        .append(" ");
            }
        }

        return title.toString().trim();
    }

    private int colorForStatus(String status) {
        status = status == null ? "" : status.toUpperCase(Locale.US);

        // && binds tighter than ||, so the UNPAID exclusion applies only to the PAID test.
        // "UNPAID" therefore skips green and, unless it also contains another keyword, ends up
        // grey.
        if (status.contains("SUCCESS")
                || status.contains("PAID") && !status.contains("UNPAID")
                || status.contains("POSTED")
                || status.contains("APPROVED")) {
            return Color.parseColor("#00A651");
        }

        if (status.contains("PENDING")) {
            return Color.parseColor("#CFAE22");
        }

        if (status.contains("FAILED")
                || status.contains("DECLINED")
                || status.contains("CANCEL")) {
            return Color.parseColor("#DC2626");
        }

        return Color.parseColor("#64748B");
    }

    /**
     * The success body is read only when present. Otherwise the error body is used, and if neither
     * exists a synthetic failure JSON makes the caller show "Empty server response".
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
     * Drops callbacks for cancelled calls and for an activity that is closing, so views are not
     * touched after the screen goes away.
     */
    private boolean canHandle(Call<ResponseBody> call) {
        return call != null
                && !call.isCanceled()
                && !isFinishing()
                && !isDestroyed();
    }

    /** The prefs key of the session token and the history call; EmployeeHistoryActivity swaps in the employee's. */
    protected String tokenKey() {
        return "customer_token";
    }

    /**
     * The authorization value already carries the "Bearer " prefix, so overrides pass it through
     * as is.
     */
    protected Call<ResponseBody> requestHistory(MobileApi api, String authorization) {
        return api.getCustomerHistory(authorization);
    }

    @Override
    protected void onDestroy() {
        // Cancelling here lets any late callback fail canHandle instead of updating a destroyed
        // screen.
        if (historyCall != null && !historyCall.isCanceled()) {
            historyCall.cancel();
        }

        super.onDestroy();
    }
}
