/*
 * Shows a referral agent's dashboard with counts of referrals by stage and commission totals.
 * onCreate reads the customer id, number and name from the "employee_session" preferences, fills
 * the header from them, wires the share button, and then posts the customer id to the dashboard
 * endpoint. The reply passes through getResponseText and a success check before bindDashboardData
 * writes the counts and amounts. Each failure path ends in a toast and leaves the layout's default
 * labels in place.
 */
package com.dorvizo.employee;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AgentDashboardActivity extends AppCompatActivity {

    private MobileApi mobileApi;

    private TextView txtWelcome;
    private TextView txtAgentName;
    private TextView txtAgentCode;
    private TextView txtStatus;

    private TextView txtTotal;
    private TextView txtPending;
    private TextView txtApproved;
    private TextView txtActivated;

    private TextView txtAvailableCommission;
    private TextView txtLifetimeCommission;

    private TextView btnAddReferral;
    private TextView btnMyReferrals;
    private TextView btnCommission;
    private TextView btnWithdraw;
    private TextView btnShareReferral;

    /**
     * Session values read in onCreate: the id is what the dashboard request sends, and the number
     * is shown as the agent ID and shared as the referral code.
     */
    private String referrerCustomerId = "";
    private String customerName = "";
    private String customerNo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_agent_dashboard);

        mobileApi = ApiClient.getClient().create(MobileApi.class);

        SharedPreferences sp = getSharedPreferences("employee_session", MODE_PRIVATE);

        referrerCustomerId = sp.getString("customer_id", "");
        customerNo = sp.getString("customer_no", "");
        // Falls back to "Agent" so the welcome line still reads naturally when no name is saved.
        customerName = sp.getString("full_name", "Agent");

        initializeViews();
        initializeDashboardHeader();
        initializeListeners();

        loadDashboard();
    }

    private void initializeViews() {
        txtWelcome = findViewById(R.id.txtWelcome);
        txtAgentName = findViewById(R.id.txtAgentName);
        txtAgentCode = findViewById(R.id.txtAgentCode);
        txtStatus = findViewById(R.id.txtStatus);

        txtTotal = findViewById(R.id.txtTotal);
        txtPending = findViewById(R.id.txtPending);
        txtApproved = findViewById(R.id.txtApproved);
        txtActivated = findViewById(R.id.txtActivated);

        txtAvailableCommission = findViewById(R.id.txtAvailableCommission);
        txtLifetimeCommission = findViewById(R.id.txtLifetimeCommission);

        btnAddReferral = findViewById(R.id.btnAddReferral);
        btnMyReferrals = findViewById(R.id.btnMyReferrals);
        btnCommission = findViewById(R.id.btnCommission);
        btnWithdraw = findViewById(R.id.btnWithdraw);
        btnShareReferral = findViewById(R.id.btnShareReferral);
    }

    private void initializeDashboardHeader() {
        txtWelcome.setText("Welcome back, " + customerName + "! 👋");
        txtAgentName.setText(customerName);
        // A blank or whitespace-only number shows as "--" rather than as an empty ID.
        txtAgentCode.setText("Agent ID: " + (customerNo.trim().isEmpty() ? "--" : customerNo));
        txtStatus.setText("ACTIVE");
    }

    private void initializeListeners() {
        btnShareReferral.setOnClickListener(v -> shareReferralCode());
    }

    /**
     * Sends plain text through a chooser so the user picks the target app; with no customer
     * number, the shared code is "--".
     */
    private void shareReferralCode() {
        String referralCode = customerNo.trim().isEmpty() ? "--" : customerNo;

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, "OctaFiber Referral");
        share.putExtra(
                Intent.EXTRA_TEXT,
                "Apply OctaFiber using my referral code: " + referralCode
        );

        startActivity(Intent.createChooser(share, "Share Referral"));
    }

    private void loadDashboard() {
        // Without an id there is nothing to query, so no request is made and the counts keep their
        // layout defaults.
        if (referrerCustomerId.trim().isEmpty()) {
            Toast.makeText(this, "Customer ID is missing.", Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, Object> body = new HashMap<>();
        body.put("referrer_customer_id", referrerCustomerId);

        // Retrofit runs both callbacks on the main thread, so toasts and text updates happen
        // directly.
        mobileApi.getAgentDashboard(body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String rawResponse = getResponseText(response);
                    JSONObject json = new JSONObject(rawResponse);

                    // Only an explicit true success flag continues; otherwise the server's
                    // message, or a default, is shown.
                    if (!json.optBoolean("success", false)) {
                        Toast.makeText(
                                AgentDashboardActivity.this,
                                json.optString("message", "Failed to load dashboard."),
                                Toast.LENGTH_SHORT
                        ).show();
                        return;
                    }

                    // A successful reply must still carry a data object, and without it nothing is
                    // bound.
                    JSONObject data = json.optJSONObject("data");

                    if (data == null) {
                        Toast.makeText(
                                AgentDashboardActivity.this,
                                "Dashboard data is missing.",
                                Toast.LENGTH_SHORT
                        ).show();
                        return;
                    }

                    bindDashboardData(data);

                } catch (Exception e) {
                    // Covers body read errors and text that is not valid JSON.
                    Toast.makeText(
                            AgentDashboardActivity.this,
                            "Invalid dashboard response.",
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Transport errors only; HTTP error codes arrive in onResponse.
                Toast.makeText(
                        AgentDashboardActivity.this,
                        "Unable to connect to server.",
                        Toast.LENGTH_SHORT
                ).show();
            }
        });
    }

    private void bindDashboardData(JSONObject data) {
        // Missing counts read as 0, and optInt also converts numeric strings, so "7" becomes 7.
        int total = data.optInt("total_referrals", 0);
        int pending = data.optInt("pending_referrals", 0);
        int approved = data.optInt("approved_referrals", 0);
        int activated = data.optInt("activated_clients", 0);

        // Amounts stay as text so the server's formatting is shown as sent; a missing value shows
        // as ₱0.00.
        String availableCommission = data.optString("available_commission", "0.00");
        String lifetimeCommission = data.optString("lifetime_commission", "0.00");

        // Each tile stacks an icon, the number and a caption on three lines; for example, 5
        // pending gives "⏱", "5", "Pending".
        txtTotal.setText("👥\n" + total + "\nTotal Referrals");
        txtPending.setText("⏱\n" + pending + "\nPending");
        txtApproved.setText("📋\n" + approved + "\nFor Installation");
        txtActivated.setText("✅\n" + activated + "\nActive Clients");

        txtAvailableCommission.setText("₱" + availableCommission);
        txtLifetimeCommission.setText("₱" + lifetimeCommission);
    }

    /**
     * Error bodies are returned too, so a server failure JSON with its own message reaches the
     * success check. With no body at all, a synthetic failure carrying "Empty server response" is
     * returned.
     */
    private String getResponseText(Response<ResponseBody> response) throws Exception {
        if (response.isSuccessful() && response.body() != null) {
            return response.body().string();
        }

        if (response.errorBody() != null) {
            return response.errorBody().string();
        }

        return "{\"success\":false,\"message\":\"Empty server response\"}";
    }
}
