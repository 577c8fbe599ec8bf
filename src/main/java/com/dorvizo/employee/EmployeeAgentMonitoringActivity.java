/*
 * Shows the agent monitoring screen: summary cards from dashboard_items and a list of recent
 * referrals, both from one authenticated call. loadMonitoring clears both containers, disables
 * Refresh, cancels any earlier call and enqueues a new one. Its callback re-enables the button,
 * then either renders the two arrays or shows a toast and the empty-recent message. A blank token
 * or a 401 closes this screen without clearing the saved session. onDestroy cancels the pending
 * call.
 */
package com.dorvizo.employee;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EmployeeAgentMonitoringActivity extends AppCompatActivity {

    /**
     * Read once in onCreate. It is checked in each load rather than in onCreate, so views are
     * still bound when it is blank.
     */
    private String token = "";

    private MobileApi mobileApi;

    private Call<ResponseBody> monitoringCall;

    private Button btnBack;
    private Button btnRefresh;

    private LinearLayout dashboardWrap;
    private LinearLayout recentWrap;
    private TextView txtEmptyRecent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employee_agent_monitoring);

        SharedPreferences prefs = getSharedPreferences("employee_app", MODE_PRIVATE);
        token = prefs.getString("token", "");

        mobileApi = ApiClient.getClient().create(MobileApi.class);

        bindViews();
        setupClicks();
        loadMonitoring();
    }

    private void bindViews() {
        btnBack = findViewById(R.id.btnBack);
        btnRefresh = findViewById(R.id.btnRefresh);

        dashboardWrap = findViewById(R.id.dashboardWrap);
        recentWrap = findViewById(R.id.recentWrap);
        txtEmptyRecent = findViewById(R.id.txtEmptyRecent);
    }

    private void setupClicks() {
        btnBack.setOnClickListener(v -> finish());
        // Refresh reuses loadMonitoring, which disables the button until the callback arrives, so
        // taps during a load do nothing.
        btnRefresh.setOnClickListener(v -> loadMonitoring());
    }

    private void loadMonitoring() {
        if (token.trim().isEmpty()) {
            Toast.makeText(this, "Employee session expired.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Old cards are removed before the request, so a failed load leaves the sections empty
        // rather than stale.
        dashboardWrap.removeAllViews();
        recentWrap.removeAllViews();

        btnRefresh.setEnabled(false);
        btnRefresh.setText("Loading...");

        cancelCall(monitoringCall);

        monitoringCall = mobileApi.getEmployeeAgentMonitoring("Bearer " + token);

        monitoringCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!canHandle(call)) return;

                // Restored before parsing, so the button comes back even on a 401 or a parse
                // error.
                restoreRefreshButton();

                try {
                    if (response.code() == 401) {
                        Toast.makeText(
                                EmployeeAgentMonitoringActivity.this,
                                "Session expired. Please login again.",
                                Toast.LENGTH_LONG
                        ).show();

                        finish();
                        return;
                    }

                    JSONObject json = new JSONObject(getResponseText(response));

                    if (!json.optBoolean("success", false)) {
                        Toast.makeText(
                                EmployeeAgentMonitoringActivity.this,
                                json.optString("message", "Unauthorized / Failed"),
                                Toast.LENGTH_LONG
                        ).show();

                        showEmptyRecent();
                        return;
                    }

                    // optJSONArray gives null for a missing or non-array key, and both render
                    // methods treat null as empty.
                    renderDashboard(json.optJSONArray("dashboard_items"));
                    renderRecent(json.optJSONArray("recent_referrals"));

                } catch (Exception e) {
                    Toast.makeText(
                            EmployeeAgentMonitoringActivity.this,
                            "Invalid monitoring response.",
                            Toast.LENGTH_LONG
                    ).show();

                    showEmptyRecent();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                if (!canHandle(call)) return;

                restoreRefreshButton();

                Toast.makeText(
                        EmployeeAgentMonitoringActivity.this,
                        "Agent Monitoring Error: " + safeMessage(throwable),
                        Toast.LENGTH_LONG
                ).show();

                showEmptyRecent();
            }
        });
    }

    private void renderDashboard(JSONArray items) {
        dashboardWrap.removeAllViews();

        // With no items this section simply stays blank; unlike the recent list, it has no empty
        // message.
        if (items == null || items.length() == 0) {
            return;
        }

        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Non-object entries and types outside the allowed set are skipped, so an unknown
            // server type never produces a card.
            if (item == null) continue;

            String type = item.optString("type", "");

            if (!isAllowedDashboardType(type)) continue;

            // Passing the parent with attachToRoot false lets the container supply layout params;
            // the card is added only after it is filled.
            View card = getLayoutInflater().inflate(
                    R.layout.row_employee_agent_dashboard_card,
                    dashboardWrap,
                    false
            );

            TextView txtTitle = card.findViewById(R.id.txtTitle);
            TextView txtValue = card.findViewById(R.id.txtValue);
            TextView txtSubInfo = card.findViewById(R.id.txtSubInfo);
            TextView txtDescription = card.findViewById(R.id.txtDescription);

            txtTitle.setText(item.optString("title", "-"));
            // Prefers display_value; otherwise it shows count as text, or 0 if missing. For
            // example, {"count":3} shows "3".
            txtValue.setText(item.optString("display_value", String.valueOf(item.optInt("count", 0))));
            txtSubInfo.setText(item.optString("sub_info", "-"));
            txtDescription.setText(item.optString("description", "-"));

            dashboardWrap.addView(card);
        }
    }

    private boolean isAllowedDashboardType(String type) {
        // Matches one of eight fixed types, ignoring case, so "active" also passes.
        return "PENDING_REVIEW".equalsIgnoreCase(type)
                || "WAITING_PAYMENT".equalsIgnoreCase(type)
                || "FOR_INSTALLATION".equalsIgnoreCase(type)
                || "FOR_ACTIVATION".equalsIgnoreCase(type)
                || "ACTIVE".equalsIgnoreCase(type)
                || "QUALIFIED_COMMISSION".equalsIgnoreCase(type)
                || "PENDING_RELEASE".equalsIgnoreCase(type)
                || "RELEASED_COMMISSION".equalsIgnoreCase(type);
    }

    private void renderRecent(JSONArray recent) {
        recentWrap.removeAllViews();

        if (recent == null || recent.length() == 0) {
            showEmptyRecent();
            return;
        }

        // Hidden before adding rows. The check at the end shows it again if every entry was
        // skipped.
        txtEmptyRecent.setVisibility(View.GONE);

        for (int i = 0; i < recent.length(); i++) {
            JSONObject item = recent.optJSONObject(i);
            if (item == null) continue;

            View card = getLayoutInflater().inflate(
                    R.layout.row_employee_agent_recent,
                    recentWrap,
                    false
            );

            TextView txtName = card.findViewById(R.id.txtName);
            TextView txtCustomerNo = card.findViewById(R.id.txtCustomerNo);
            TextView txtStatus = card.findViewById(R.id.txtStatus);
            TextView txtDate = card.findViewById(R.id.txtDate);

            txtName.setText(item.optString("full_name", "-"));
            txtCustomerNo.setText(item.optString("customer_no", "-"));
            // Underscores become spaces, so "PENDING_REVIEW" shows as "PENDING REVIEW".
            txtStatus.setText(item.optString("status", "-").replace("_", " "));
            txtDate.setText(item.optString("updated_at", "-"));

            recentWrap.addView(card);
        }

        if (recentWrap.getChildCount() == 0) {
            showEmptyRecent();
        }
    }

    private void showEmptyRecent() {
        // Only this method shows the message, and renderRecent is the only place that hides it
        // again.
        txtEmptyRecent.setVisibility(View.VISIBLE);
    }

    private void restoreRefreshButton() {
        btnRefresh.setEnabled(true);
        btnRefresh.setText("Refresh");
    }

    /**
     * Reads the success body, else the error body, else a fixed failure JSON. A body can be read
     * only once.
     */
    private String getResponseText(Response<ResponseBody> response) throws IOException {
        if (response.isSuccessful() && response.body() != null) return response.body().string();
        if (response.errorBody() != null) return response.errorBody().string();
        return "{\"success\":false,\"message\":\"Empty server response\"}";
    }

    /**
     * Rejects cancelled calls and closing or destroyed activities before any view is touched.
     */
    private boolean canHandle(Call<ResponseBody> call) {
        return call != null && !call.isCanceled() && !isFinishing() && !isDestroyed();
    }

    private void cancelCall(Call<ResponseBody> call) {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    private String safeMessage(Throwable throwable) {
        if (throwable == null || throwable.getMessage() == null || throwable.getMessage().trim().isEmpty()) {
            return "Unknown error";
        }

        return throwable.getMessage();
    }

    @Override
    protected void onDestroy() {
        // Stops a late callback from updating views that are being torn down.
        cancelCall(monitoringCall);
        super.onDestroy();
    }
}
