/*
 * Shows the installations assigned to the logged-in technician and lets the technician start one
 * through the mobile API. onCreate reads the session from shared preferences, binds the views and
 * runs the first load. The fetched JSON array is cached in allInstallations and filtered locally
 * by status, so a filter tap sends no request. The loading and starting flags keep requests from
 * overlapping, and canHandle drops results from cancelled calls or ones that arrive after the
 * screen closes. onDestroy cancels both calls, and onResume reloads on every resume except the
 * first.
 */
package com.dorvizo.employee;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TechnicianInstallationsActivity extends AppCompatActivity {

    private MobileApi mobileApi;
    private String token = "";
    private String employeeId = "0";
    /**
     * Holds "ALL" or an upper-cased status, and it survives reloads, so a refreshed list keeps the
     * filter the user chose.
     */
    private String activeFilter = "ALL";

    /**
     * Each flag is set before its request is enqueued and cleared in that request's callback;
     * while either is true, back, load and start taps are ignored.
     */
    private boolean loading = false;
    private boolean starting = false;
    private boolean firstResume = true;

    /**
     * Each call is kept so a newer request can cancel the older one and onDestroy can cancel
     * whatever is still running.
     */
    private Call<ResponseBody> installationsCall;
    private Call<ResponseBody> startInstallationCall;

    private RecyclerView rvInstallations;
    private TextView txtInstallations;

    private ImageView btnBack;
    private ImageView btnRefresh;

    private TextView filterAll;
    private TextView filterPending;
    private TextView filterOngoing;
    private TextView filterCompleted;

    /**
     * Holds the unfiltered list from the last successful load; it is reset to empty after any load
     * error, so filters never redraw stale rows.
     */
    private JSONArray allInstallations = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All setup runs inside a try, so a failure while inflating the layout or building the
        // client closes the screen with a toast instead of leaving it half-built.
        try {
            setContentView(R.layout.activity_technician_installations);

            loadSession();

            // A blank token means there is no stored login, so the screen closes before any API
            // client is created.
            if (token.trim().isEmpty()) {
                Toast.makeText(this, "Employee session expired.", Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            mobileApi = ApiClient.getClient().create(MobileApi.class);

            bindViews();

            // Only these two views are required, because later methods use them without null
            // checks; the buttons and filter tabs are each checked before use.
            if (rvInstallations == null || txtInstallations == null) {
                Toast.makeText(
                    this,
                    "Installation layout ID mismatch.",
                    Toast.LENGTH_LONG
                ).show();

                finish();
                return;
            }

            rvInstallations.setLayoutManager(new LinearLayoutManager(this));

            setupClicks();
            loadInstallations();

        } catch (Exception e) {
            Toast.makeText(
                this,
                "Open error: " + safeMessage(e),
                Toast.LENGTH_LONG
            ).show();

            finish();
        }
    }

    private void loadSession() {
        SharedPreferences prefs = getSharedPreferences("employee_app", MODE_PRIVATE);

        // A missing token becomes the empty string, which onCreate treats as an expired session.
        token = prefs.getString("token", "");

        // employee_id may be stored with any type, so read it untyped
        Object employeeObject = prefs.getAll().get("employee_id");
        // For example, a stored int 42 becomes "42", while an absent key becomes "0", which
        // loadInstallations treats as missing.
        employeeId = employeeObject == null ? "0" : String.valueOf(employeeObject);
    }

    private void bindViews() {
        rvInstallations = findViewById(R.id.rvInstallations);
        txtInstallations = findViewById(R.id.txtInstallations);

        btnBack = findViewById(R.id.btnBack);
        btnRefresh = findViewById(R.id.btnRefresh);

        filterAll = findViewById(R.id.filterAll);
        filterPending = findViewById(R.id.filterPending);
        filterOngoing = findViewById(R.id.filterOngoing);
        filterCompleted = findViewById(R.id.filterCompleted);
    }

    private void setupClicks() {
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> {
                if (loading || starting) return;
                finish();
            });
        }

        if (btnRefresh != null) {
            // Refresh needs no guard of its own because loadInstallations returns at once when a
            // request is running.
            btnRefresh.setOnClickListener(v -> loadInstallations());
        }

        if (filterAll != null) {
            filterAll.setOnClickListener(v -> applyFilter("ALL"));
        }

        if (filterPending != null) {
            filterPending.setOnClickListener(v -> applyFilter("PENDING"));
        }

        if (filterOngoing != null) {
            filterOngoing.setOnClickListener(v -> applyFilter("ONGOING"));
        }

        if (filterCompleted != null) {
            filterCompleted.setOnClickListener(v -> applyFilter("COMPLETED"));
        }
    }

    private void loadInstallations() {
        if (loading || starting) return;

        // "0" is the fallback from loadSession, so it counts as no ID and no request is sent.
        if (employeeId == null || employeeId.trim().isEmpty() || employeeId.equals("0")) {
            showEmptyState("Employee ID is missing.");
            return;
        }

        loading = true;
        showLoadingState("Loading installations...");

        // Cancelling the earlier load before the field is replaced makes its late callback fail
        // canHandle, so only the newest response is applied.
        cancelCall(installationsCall);

        installationsCall = mobileApi.getTechnicianInstallations(
            bearerToken(),
            employeeId.trim()
        );

        installationsCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!canHandle(call)) return;

                loading = false;
                // Re-enables the refresh button that showLoadingState disabled.
                restoreControls();

                try {
                    // A 401 is checked before parsing because it ends the session instead of
                    // showing a list message.
                    if (response.code() == 401) {
                        Toast.makeText(
                            TechnicianInstallationsActivity.this,
                            "Session expired. Please login again.",
                            Toast.LENGTH_LONG
                        ).show();

                        finish();
                        return;
                    }

                    // For non-2xx codes getResponseText returns the error body, so a JSON error
                    // message from the server still reaches the success and message checks below.
                    JSONObject json = new JSONObject(getResponseText(response));

                    if (!json.optBoolean("success", false)) {
                        allInstallations = new JSONArray();
                        showEmptyState(json.optString(
                            "message",
                            "Failed to load installations."
                        ));
                        return;
                    }

                    JSONArray installations = json.optJSONArray("installations");
                    // A success response with no installations key gives an empty list, which
                    // applyFilter shows as "No installation assigned."
                    allInstallations = installations == null ? new JSONArray() : installations;

                    applyFilter(activeFilter);

                } catch (Exception e) {
                    allInstallations = new JSONArray();
                    showEmptyState("Invalid installation response.");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!canHandle(call)) return;

                loading = false;
                restoreControls();
                allInstallations = new JSONArray();

                showEmptyState("Installation error: " + safeMessage(t));
            }
        });
    }

    private void applyFilter(String filter) {
        // Normalises the filter, so " pending" becomes "PENDING" and null becomes "ALL", matching
        // the cases in updateFilterStyle.
        activeFilter = filter == null ? "ALL" : filter.trim().toUpperCase();

        JSONArray filtered = new JSONArray();

        for (int i = 0; i < allInstallations.length(); i++) {
            JSONObject item = allInstallations.optJSONObject(i);

            if (item == null) continue;

            // An item with no installation_status counts as PENDING, so it appears under both ALL
            // and PENDING.
            String status = item.optString("installation_status", "PENDING")
                .trim()
                .toUpperCase();

            if (activeFilter.equals("ALL") || status.equals(activeFilter)) {
                filtered.put(item);
            }
        }

        if (filtered.length() == 0) {
            showEmptyState("No installation assigned.");
        } else {
            txtInstallations.setVisibility(View.GONE);
        }

        // The adapter is set even when the filtered list is empty, which replaces the null adapter
        // that showEmptyState set; its callback sends row taps to startInstallation.
        rvInstallations.setAdapter(
            new TechnicianInstallationAdapter(
                TechnicianInstallationsActivity.this,
                filtered,
                this::startInstallation
            )
        );

        updateFilterStyle();
    }

    /**
     * Ignores taps while a load or another start is running, so one start cannot overlap a list
     * reload.
     */
    private void startInstallation(String customerId) {
        if (loading || starting) return;

        if (customerId == null || customerId.trim().isEmpty()) {
            Toast.makeText(this, "Customer ID is missing.", Toast.LENGTH_SHORT).show();
            return;
        }

        starting = true;
        showLoadingState("Starting installation...");

        Map<String, Object> body = new HashMap<>();
        // The body carries only employee_id; the customer ID goes as its own argument to the call.
        body.put("employee_id", employeeId);

        cancelCall(startInstallationCall);

        startInstallationCall = mobileApi.startTechnicianInstallation(
            bearerToken(),
            customerId.trim(),
            body
        );

        startInstallationCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!canHandle(call)) return;

                starting = false;
                restoreControls();

                try {
                    JSONObject json = new JSONObject(getResponseText(response));
                    boolean success = json.optBoolean("success", false);

                    Toast.makeText(
                        TechnicianInstallationsActivity.this,
                        json.optString(
                            "message",
                            success ? "Installation started." : "Unable to start installation."
                        ),
                        Toast.LENGTH_SHORT
                    ).show();

                    // On success the list is reloaded to pick up the new status; on failure the
                    // cached list is redrawn, because showLoadingState cleared the adapter.
                    if (success) {
                        loadInstallations();
                    } else {
                        applyFilter(activeFilter);
                    }

                } catch (Exception e) {
                    // The list stays cleared after a parse failure, and only a refresh or resume
                    // brings it back.
                    showEmptyState("Invalid start-installation response.");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!canHandle(call)) return;

                starting = false;
                restoreControls();

                showEmptyState("Start error: " + safeMessage(t));
            }
        });
    }

    private void showLoadingState(String message) {
        txtInstallations.setVisibility(View.VISIBLE);
        txtInstallations.setText(message);
        rvInstallations.setAdapter(null);

        // Shows the message in place of the list, then disables refresh until the callback calls
        // restoreControls.
        restoreControls();

        if (btnRefresh != null) {
            btnRefresh.setEnabled(false);
            btnRefresh.setAlpha(0.6f);
        }
    }

    private void showEmptyState(String message) {
        txtInstallations.setVisibility(View.VISIBLE);
        txtInstallations.setText(message);
        rvInstallations.setAdapter(null);
    }

    private void restoreControls() {
        if (btnRefresh != null) {
            btnRefresh.setEnabled(true);
            btnRefresh.setAlpha(1f);
        }
    }

    private void updateFilterStyle() {
        resetFilter(filterAll);
        resetFilter(filterPending);
        resetFilter(filterOngoing);
        resetFilter(filterCompleted);

        // Every tab is dimmed first, and then only the tab for activeFilter is selected; any
        // unknown value highlights ALL.
        switch (activeFilter) {
            case "PENDING":
                activateFilter(filterPending);
                break;

            case "ONGOING":
                activateFilter(filterOngoing);
                break;

            case "COMPLETED":
                activateFilter(filterCompleted);
                break;

            case "ALL":
            default:
                activateFilter(filterAll);
                break;
        }
    }

    private void activateFilter(TextView textView) {
        if (textView == null) return;

        textView.setSelected(true);
        textView.setAlpha(1f);
    }

    private void resetFilter(TextView textView) {
        if (textView == null) return;

        textView.setSelected(false);
        textView.setAlpha(0.7f);
    }

    private String bearerToken() {
        return "Bearer " + token;
    }

    /**
     * string() consumes the body, so each response is read only once, here.
     */
    private String getResponseText(Response<ResponseBody> response) throws IOException {
        if (response.isSuccessful() && response.body() != null) {
            return response.body().string();
        }

        if (response.errorBody() != null) {
            return response.errorBody().string();
        }

        // This fallback gives optBoolean a false value, so callers show their own default failure
        // text.
        return "{\"success\":false}";
    }

    // Ignore results of cancelled calls or arriving after the activity is gone
    private boolean canHandle(Call<ResponseBody> call) {
        return call != null
            && !call.isCanceled()
            && !isFinishing()
            && !isDestroyed();
    }

    /**
     * Calling cancel sets isCanceled, which canHandle checks, so a cancelled call's callback does
     * nothing.
     */
    private void cancelCall(Call<ResponseBody> call) {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    /**
     * A null or blank message becomes "Unknown error", so toasts and status text never end with an
     * empty detail.
     */
    private String safeMessage(Throwable throwable) {
        if (throwable != null
            && throwable.getMessage() != null
            && !throwable.getMessage().trim().isEmpty()) {
            return throwable.getMessage();
        }

        return "Unknown error";
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onCreate already loads the list, so skip the first resume
        if (firstResume) {
            firstResume = false;
            return;
        }

        // A resume while a request is running does not start a second load; the running request's
        // callback updates the screen.
        if (!loading && !starting) {
            loadInstallations();
        }
    }

    @Override
    protected void onDestroy() {
        // Both calls are cancelled before the activity is torn down, so no callback touches views
        // after destruction.
        cancelCall(installationsCall);
        cancelCall(startInstallationCall);

        super.onDestroy();
    }
}
