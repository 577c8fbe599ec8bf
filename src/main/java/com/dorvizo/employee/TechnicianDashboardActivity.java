/*
 * Shows a technician's home screen: a greeting by time of day, the name and employee number from
 * the "employee_app" preferences, and four job counts fetched from the server. loadDashboardCounts
 * enqueues one Retrofit call at a time, guarded by the loading flag. The callback either fills in
 * the counts or resets them to zero and shows a toast. The list rows and bottom bar open
 * technician screens, the dashboard item reloads the counts, and the profile item returns to
 * DashboardActivity. Counts reload on every resume after the first, since onCreate has already
 * started the first load.
 */
package com.dorvizo.employee;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.Calendar;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TechnicianDashboardActivity extends AppCompatActivity {

    private TextView txtGreeting, txtName, txtEmployeeNo;
    private TextView txtRepairCount, txtInstallCount, txtOngoingCount, txtCompletedCount;

    private LinearLayout rowRepairTickets, rowInstallQueue, rowNavigation, rowWorkHistory;
    private LinearLayout navDashboard, navJobs, navNewJob, navMap, navProfile;

    /**
     * Read once in onCreate; when it is blank, no request is sent and the counts show zero.
     */
    private String employeeNo = "";

    private MobileApi mobileApi;
    private Call<ResponseBody> dashboardCountCall;

    /**
     * True from enqueue until a callback handles the reply; it blocks overlapping requests from
     * the nav button and from onResume.
     */
    private boolean loading = false;
    /**
     * Skips the first onResume, which follows onCreate, where a load has already started.
     */
    private boolean firstResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_technician_dashboard);

        SharedPreferences prefs = getSharedPreferences("employee_app", MODE_PRIVATE);

        String savedName = prefs.getString("employee_name", "Technician");
        employeeNo = prefs.getString("employee_no", "");

        mobileApi = ApiClient.getClient().create(MobileApi.class);

        bindViews();
        setupEmployeeHeader(savedName);
        setupClicks();
        setLoadingCounts();
        loadDashboardCounts();
    }

    private void bindViews() {
        txtGreeting = findViewById(R.id.txtGreeting);
        txtName = findViewById(R.id.txtName);
        txtEmployeeNo = findViewById(R.id.txtEmployeeNo);

        txtRepairCount = findViewById(R.id.txtRepairCount);
        txtInstallCount = findViewById(R.id.txtInstallCount);
        txtOngoingCount = findViewById(R.id.txtOngoingCount);
        txtCompletedCount = findViewById(R.id.txtCompletedCount);

        rowRepairTickets = findViewById(R.id.rowRepairTickets);
        rowInstallQueue = findViewById(R.id.rowInstallQueue);
        rowNavigation = findViewById(R.id.rowNavigation);
        rowWorkHistory = findViewById(R.id.rowWorkHistory);

        navDashboard = findViewById(R.id.navDashboard);
        navJobs = findViewById(R.id.navJobs);
        navNewJob = findViewById(R.id.navNewJob);
        navMap = findViewById(R.id.navMap);
        navProfile = findViewById(R.id.navProfile);
    }

    private void setupEmployeeHeader(String savedName) {
        txtGreeting.setText(getGreeting() + " 👋");

        // A name that is missing or only whitespace falls back to "Technician".
        if (savedName != null && !savedName.trim().isEmpty()) {
            txtName.setText(savedName.trim());
        } else {
            txtName.setText("Technician");
        }

        txtEmployeeNo.setText(employeeNo == null ? "" : employeeNo.trim());
    }

    private void setupClicks() {
        rowRepairTickets.setOnClickListener(v -> openActivity(TechnicianRepairTicketsActivity.class));

        rowInstallQueue.setOnClickListener(v -> openActivity(TechnicianInstallationsActivity.class));

        rowNavigation.setOnClickListener(v -> openActivity(TechnicianWorkHistoryActivity.class));

        rowWorkHistory.setOnClickListener(v -> openActivity(TechnicianWorkHistoryActivity.class));

        // The dashboard item reloads the counts in place instead of opening another screen.
        navDashboard.setOnClickListener(v -> loadDashboardCounts());

        navJobs.setOnClickListener(v -> openActivity(TechnicianRepairTicketsActivity.class));

        navNewJob.setOnClickListener(v -> openActivity(TechnicianInstallationsActivity.class));

        navMap.setOnClickListener(v -> openActivity(TechnicianWorkHistoryActivity.class));

        navProfile.setOnClickListener(v -> returnToEmployeeDashboard());
    }

    /**
     * "-" marks a load in progress, while setEmptyCounts shows "0" after an error or empty data.
     */
    private void setLoadingCounts() {
        txtRepairCount.setText("-");
        txtInstallCount.setText("-");
        txtOngoingCount.setText("-");
        txtCompletedCount.setText("-");
    }

    private void setEmptyCounts() {
        txtRepairCount.setText("0");
        txtInstallCount.setText("0");
        txtOngoingCount.setText("0");
        txtCompletedCount.setText("0");
    }

    private void loadDashboardCounts() {
        if (loading) {
            return;
        }

        // Without an employee number the counts are set to zero and the user is told, without
        // calling the server.
        if (employeeNo == null || employeeNo.trim().isEmpty()) {
            setEmptyCounts();
            toast("Employee number is missing.");
            return;
        }

        loading = true;
        setLoadingCounts();

        cancelCall(dashboardCountCall);

        dashboardCountCall = mobileApi.getTechnicianDashboardCounts(employeeNo.trim());

        dashboardCountCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Replies for a cancelled call or a closing activity are dropped before any view
                // is touched.
                if (!canHandle(call)) {
                    return;
                }

                loading = false;

                try {
                    String text = getResponseText(response);
                    // The text may be the success body, the error body, or the fixed fallback
                    // JSON; anything that is not JSON falls to the catch below.
                    JSONObject json = new JSONObject(text);

                    if (!json.optBoolean("success", false)) {
                        setEmptyCounts();
                        // Shows the server's own message when one is present, otherwise a generic
                        // one.
                        toast(json.optString("message", "Unable to load counts."));
                        return;
                    }

                    JSONObject counts = json.optJSONObject("counts");

                    if (counts == null) {
                        setEmptyCounts();
                        toast("Dashboard count data is missing.");
                        return;
                    }

                    applyCounts(counts);

                } catch (Exception e) {
                    setEmptyCounts();
                    toast("Invalid dashboard response.");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!canHandle(call)) {
                    return;
                }

                loading = false;
                setEmptyCounts();
                toast("Connection error: " + safeMessage(t));
            }
        });
    }

    /**
     * Any missing or non-numeric key reads as 0; for example {"repair":3} shows 3, 0, 0, 0.
     */
    private void applyCounts(JSONObject counts) {
        int repair = counts.optInt("repair", 0);
        int installation = counts.optInt("installation", 0);
        int ongoing = counts.optInt("ongoing", 0);
        int completed = counts.optInt("completed", 0);

        txtRepairCount.setText(String.valueOf(repair));
        txtInstallCount.setText(String.valueOf(installation));
        txtOngoingCount.setText(String.valueOf(ongoing));
        txtCompletedCount.setText(String.valueOf(completed));
    }

    /**
     * Cancels the pending load before leaving. CLEAR_TOP with SINGLE_TOP brings an existing
     * DashboardActivity in the task forward and removes the activities above it, instead of
     * stacking a new copy.
     */
    private void returnToEmployeeDashboard() {
        cancelCall(dashboardCountCall);

        Intent intent = new Intent(this, DashboardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Hours 5 to 11 give morning, 12 to 17 give afternoon, and everything else, including 0 to 4,
     * gives evening; for example, 4 a.m. reads "Good Evening".
     */
    private String getGreeting() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        if (hour >= 5 && hour < 12) {
            return "Good Morning";
        } else if (hour >= 12 && hour < 18) {
            return "Good Afternoon";
        } else {
            return "Good Evening";
        }
    }

    private void openActivity(Class<?> targetActivity) {
        startActivity(new Intent(this, targetActivity));
    }

    /**
     * Prefers the success body, then the error body, and otherwise returns fixed JSON with success
     * false, so the caller shows "Empty server response".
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
     * Shared guard for both callbacks: the call must exist and not be cancelled, and the activity
     * must still be alive.
     */
    private boolean canHandle(Call<ResponseBody> call) {
        return call != null && !call.isCanceled() && !isFinishing() && !isDestroyed();
    }

    private void cancelCall(Call<ResponseBody> call) {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    /**
     * Falls back to "Unknown error" when the throwable or its message is null or blank, so the
     * toast never shows "null".
     */
    private String safeMessage(Throwable t) {
        return t != null && t.getMessage() != null && !t.getMessage().trim().isEmpty()
                ? t.getMessage()
                : "Unknown error";
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (firstResume) {
            firstResume = false;
            return;
        }

        // Reloads on return from a child screen, so counts reflect work done there.
        if (!loading) {
            loadDashboardCounts();
        }
    }

    @Override
    protected void onDestroy() {
        cancelCall(dashboardCountCall);
        super.onDestroy();
    }
}
