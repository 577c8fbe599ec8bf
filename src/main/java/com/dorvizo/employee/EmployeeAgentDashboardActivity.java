/*
 * Builds the agent home screen. onCreate reads the saved token and sends the user to login if it
 * is blank; otherwise it binds views, wires clicks, highlights the wallet tab and bottom item, and
 * fetches the dashboard. Each fetch cancels the earlier call held in dashboardCall, and its
 * callback checks canHandle before touching views. The callback then binds the name and two
 * balances, or shows an error with zero balances. A 401 clears the saved preferences and restarts
 * at login. Later resumes reset the highlights and fetch again, and onDestroy cancels the pending
 * call.
 */
package com.dorvizo.employee;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EmployeeAgentDashboardActivity extends AppCompatActivity {

    /**
     * Stays empty until onCreate reads the saved value. Every request sends it through
     * bearerToken.
     */
    private String token = "";
    /**
     * Skips the first onResume, which follows an onCreate that has already started a load, so the
     * dashboard is not fetched twice at launch.
     */
    private boolean firstResume = true;

    private MobileApi mobileApi;

    private Call<ResponseBody> dashboardCall;

    private TextView txtHello;
    private TextView txtWalletBalance;
    private TextView txtPayoutBalance;

    private ImageView btnNotif;
    private TextView btnCashOut;
    private TextView btnSendMoney;
    private TextView btnTransfer;

    private TextView tabWallet;
    private TextView tabReferral;
    private TextView tabMonitoring;
    private TextView tabHistory;

    private TextView navWallet;
    private TextView navReferral;
    private ImageView navScan;
    private TextView navMonitoring;
    private TextView navHistory;

    /**
     * Groups thousands and forces two decimals, so 12345.5 prints as 12,345.50.
     */
    private final DecimalFormat moneyFormat = new DecimalFormat("#,##0.00");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employee_agent_dashboard);

        SharedPreferences prefs = getSharedPreferences("employee_app", MODE_PRIVATE);
        token = prefs.getString("token", "");

        // A blank or whitespace-only token ends onCreate before any view is bound or the API is
        // built.
        if (token.trim().isEmpty()) {
            goLogin();
            return;
        }

        mobileApi = ApiClient.getClient().create(MobileApi.class);

        bindViews();
        setupClicks();

        // Has to run after bindViews, because the highlight methods read the view fields it sets.
        selectTopTab(tabWallet);
        selectBottomNav(navWallet);

        loadAgentDashboard();
    }

    private void bindViews() {
        txtHello = findViewById(R.id.txtHello);
        btnNotif = findViewById(R.id.btnNotif);

        txtWalletBalance = findViewById(R.id.txtWalletBalance);
        txtPayoutBalance = findViewById(R.id.txtPayoutBalance);

        btnCashOut = findViewById(R.id.btnCashOut);
        btnSendMoney = findViewById(R.id.btnSendMoney);
        btnTransfer = findViewById(R.id.btnTransfer);

        tabWallet = findViewById(R.id.tabWallet);
        tabReferral = findViewById(R.id.tabReferral);
        tabMonitoring = findViewById(R.id.tabMonitoring);
        tabHistory = findViewById(R.id.tabHistory);

        navWallet = findViewById(R.id.navWallet);
        navReferral = findViewById(R.id.navReferral);
        navScan = findViewById(R.id.navScan);
        navMonitoring = findViewById(R.id.navMonitoring);
        navHistory = findViewById(R.id.navHistory);
    }

    private void setupClicks() {
        btnNotif.setOnClickListener(v ->
                startActivity(new Intent(EmployeeAgentDashboardActivity.this, EmployeeMyQrActivity.class))
        );

        btnCashOut.setOnClickListener(v ->
                startActivity(new Intent(EmployeeAgentDashboardActivity.this, EmployeeCashoutActivity.class))
        );

        btnSendMoney.setOnClickListener(v ->
                startActivity(new Intent(EmployeeAgentDashboardActivity.this, EmployeeSendMoneyActivity.class))
        );

        btnTransfer.setOnClickListener(v ->
                startActivity(new Intent(EmployeeAgentDashboardActivity.this, EmployeePayoutActivity.class))
        );

        tabWallet.setOnClickListener(v -> selectTopTab(tabWallet));

        // The referral, monitoring and history entries highlight themselves and then open another
        // screen. onResume moves the highlight back to wallet when the user returns.
        tabReferral.setOnClickListener(v -> {
            selectTopTab(tabReferral);
            startActivity(new Intent(EmployeeAgentDashboardActivity.this, CustomerAgentReferralActivity.class));
        });

        tabMonitoring.setOnClickListener(v -> {
            selectTopTab(tabMonitoring);
            startActivity(new Intent(EmployeeAgentDashboardActivity.this, EmployeeAgentMonitoringActivity.class));
        });

        tabHistory.setOnClickListener(v -> {
            selectTopTab(tabHistory);
            startActivity(new Intent(EmployeeAgentDashboardActivity.this, EmployeeHistoryActivity.class));
        });

        navWallet.setOnClickListener(v -> selectBottomNav(navWallet));

        navReferral.setOnClickListener(v -> {
            selectBottomNav(navReferral);
            startActivity(new Intent(EmployeeAgentDashboardActivity.this, CustomerAgentReferralActivity.class));
        });

        navMonitoring.setOnClickListener(v -> {
            selectBottomNav(navMonitoring);
            startActivity(new Intent(EmployeeAgentDashboardActivity.this, EmployeeAgentMonitoringActivity.class));
        });

        navHistory.setOnClickListener(v -> {
            selectBottomNav(navHistory);
            startActivity(new Intent(EmployeeAgentDashboardActivity.this, EmployeeHistoryActivity.class));
        });

        navScan.setOnClickListener(v -> {
            // Shrinks the icon to 90% over 80 ms. The end action restores it over 120 ms and only
            // then opens the scanner, so the press feedback plays before the screen changes. The
            // extra tells the scanner which screen opened it.
            v.animate()
                    .scaleX(0.90f)
                    .scaleY(0.90f)
                    .setDuration(80)
                    .withEndAction(() -> {
                        v.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(120)
                                .start();

                        Intent intent = new Intent(EmployeeAgentDashboardActivity.this, EmployeeScanToPayActivity.class);
                        intent.putExtra("scanner_source", "employee_agent_dashboard");
                        startActivity(intent);
                    })
                    .start();
        });
    }

    private void selectTopTab(TextView active) {
        // Resets every tab to grey with no background, then styles only the active one, so exactly
        // one tab looks selected whatever was highlighted before.
        TextView[] tabs = {tabWallet, tabReferral, tabMonitoring, tabHistory};

        for (TextView tab : tabs) {
            tab.setBackground(null);
            tab.setTextColor(Color.parseColor("#666666"));
        }

        active.setBackgroundResource(R.drawable.bg_custumer_black_pill);
        active.setTextColor(Color.WHITE);
    }

    private void selectBottomNav(TextView active) {
        // Same reset-then-highlight pattern as the top tabs. navScan is left out because it is an
        // ImageView and keeps its own look. The tint list colours the compound drawables so the
        // icons match the text.
        TextView[] items = {navWallet, navReferral, navMonitoring, navHistory};

        for (TextView item : items) {
            item.setTextColor(Color.parseColor("#64748B"));
            item.setCompoundDrawableTintList(ColorStateList.valueOf(Color.parseColor("#64748B")));
        }

        active.setTextColor(Color.parseColor("#00A651"));
        active.setCompoundDrawableTintList(ColorStateList.valueOf(Color.parseColor("#00A651")));
    }

    private void loadAgentDashboard() {
        // These placeholders stay until the callback replaces them with the balances or with
        // "₱0.00".
        txtWalletBalance.setText("Loading...");
        txtPayoutBalance.setText("Loading...");

        // The older call is cancelled before it is replaced, so its late response fails canHandle
        // and cannot overwrite a newer result.
        cancelCall(dashboardCall);

        dashboardCall = mobileApi.getEmployeeAgentDashboard(bearerToken());
        dashboardCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Drops responses for cancelled calls or a closing activity, so no toast or view
                // update happens after the screen is left.
                if (!canHandle(call)) return;

                try {
                    // Checked before any parsing, so an expired session logs out regardless of
                    // what the body holds.
                    if (response.code() == 401) {
                        Toast.makeText(
                                EmployeeAgentDashboardActivity.this,
                                "Session expired. Please login again.",
                                Toast.LENGTH_LONG
                        ).show();

                        logoutLocal();
                        return;
                    }

                    // getResponseText reads the error body for non-2xx codes, so the success
                    // check below sees the server's JSON. The body can only be read once.
                    JSONObject json = new JSONObject(getResponseText(response));

                    // Any body without "success": true ends here, including error JSON from
                    // non-2xx codes and the fallback from getResponseText. The toast shows the
                    // server's message or the default.
                    if (!json.optBoolean("success", false)) {
                        showLoadError(json.optString("message", "Unable to load agent dashboard."));
                        return;
                    }

                    bindDashboard(json);

                } catch (Exception e) {
                    // Reached when the body is not valid JSON, when reading it throws, or when
                    // binding fails.
                    showLoadError("Invalid dashboard response.");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                if (!canHandle(call)) return;

                showLoadError("Dashboard error: " + safeMessage(throwable));
            }
        });
    }

    private void bindDashboard(JSONObject json) {
        // Missing objects fall back to the name "Employee" and balances of 0.
        JSONObject employee = json.optJSONObject("employee");
        JSONObject wallet = json.optJSONObject("wallet");

        String fullName = employee != null ? employee.optString("full_name", "Employee") : "Employee";

        double walletBalance = wallet != null ? wallet.optDouble("balance", 0) : 0;
        // Prefers total_earned, then payout_earnings, then 0. For example, a wallet of
        // {"payout_earnings":50} shows ₱50.00.
        double payoutBalance = wallet != null
                ? wallet.optDouble("total_earned", wallet.optDouble("payout_earnings", 0))
                : 0;

        txtHello.setText(getGreeting() + ", " + getFirstName(fullName));
        txtWalletBalance.setText("₱" + moneyFormat.format(walletBalance));
        txtPayoutBalance.setText("₱" + moneyFormat.format(payoutBalance));
    }

    private void showLoadError(String message) {
        txtWalletBalance.setText("₱0.00");
        txtPayoutBalance.setText("₱0.00");
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private String getGreeting() {
        // Uses the 24-hour clock: hour 11 gives Morning, 12 to 17 give Afternoon, and 18 onward
        // gives Evening.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        if (hour < 12) return "Good Morning";
        if (hour < 18) return "Good Afternoon";

        return "Good Evening";
    }

    private String getFirstName(String fullName) {
        if (fullName == null || fullName.trim().isEmpty()) return "Employee";

        String cleanName = fullName.trim();
        // Returns the text before the first space. "  Ana Cruz " trims to "Ana Cruz" and returns
        // "Ana"; a single word comes back whole. After trim the index is never 0, so the check
        // only rules out -1.
        int spaceIndex = cleanName.indexOf(" ");

        if (spaceIndex > 0) {
            return cleanName.substring(0, spaceIndex);
        }

        return cleanName;
    }

    private String bearerToken() {
        return "Bearer " + token;
    }

    private String getResponseText(Response<ResponseBody> response) throws IOException {
        // Reads the success body, else the error body. If neither exists, it returns fixed JSON
        // with success false, so the caller shows "Empty server response". Each body can be read
        // only once.
        if (response.isSuccessful() && response.body() != null) return response.body().string();
        if (response.errorBody() != null) return response.errorBody().string();
        return "{\"success\":false,\"message\":\"Empty server response\"}";
    }

    private boolean canHandle(Call<ResponseBody> call) {
        // Also rejects destroyed activities, because a callback can arrive after onDestroy if
        // cancelling came too late.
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

    private void logoutLocal() {
        SharedPreferences prefs = getSharedPreferences("employee_app", MODE_PRIVATE);
        // Clears every key in the employee_app preferences, not just the token, before going to
        // login.
        prefs.edit().clear().apply();

        goLogin();
    }

    private void goLogin() {
        Intent intent = new Intent(EmployeeAgentDashboardActivity.this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity in the task, so Back cannot return to
        // the dashboard.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (firstResume) {
            firstResume = false;
            return;
        }

        // Refreshes the balances after the user returns from another screen, and undoes the
        // highlight that tab clicks moved.
        if (!token.trim().isEmpty()) {
            selectTopTab(tabWallet);
            selectBottomNav(navWallet);
            loadAgentDashboard();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops a late callback from updating views that are being torn down.
        cancelCall(dashboardCall);
        super.onDestroy();
    }
}
