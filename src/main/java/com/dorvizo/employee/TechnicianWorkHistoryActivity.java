/*
 * Fetches a technician's installation or repair history from the server and shows it as a list.
 * onCreate reads the saved token and employee id, wires the views and clicks, then starts the
 * first load. The filter buttons switch currentType and reload, while refresh and every later
 * onResume reload the current type. loadHistory keeps a single request in historyCall, guarded by
 * the loading flag; its callbacks drop canceled calls, then either pass the history array to
 * TechnicianHistoryAdapter or show a message in txtHistory and clear the list.
 */
package com.dorvizo.employee;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TechnicianWorkHistoryActivity extends AppCompatActivity {

    private RecyclerView rvHistory;
    private TextView txtHistory;
    private ImageView btnBack, btnRefresh;
    private TextView filterInstallation, filterRepair;

    private MobileApi mobileApi;
    /**
     * The one pending request. It is canceled before being replaced and in onDestroy, so a late
     * reply for an older filter cannot overwrite the list.
     */
    private Call<ResponseBody> historyCall;

    private String token = "";
    private String employeeId = "";
    private String currentType = "installation";
    /**
     * Set when a request starts and cleared only by a callback that passes canHandle, or by a
     * filter tap.
     */
    private boolean loading = false;
    /**
     * Skips the onResume that follows onCreate, which has already started a load, so opening the
     * screen sends one request, not two.
     */
    private boolean firstResume = true;

    private JSONArray allHistory = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_technician_work_history);

        SharedPreferences prefs = getSharedPreferences("employee_app", MODE_PRIVATE);
        token = prefs.getString("token", "");

        // Read through getAll so a value stored as any type is accepted, for example an int 42
        // becomes "42"; getString would throw for a non-string value. A missing key becomes "0".
        Object employeeIdObject = prefs.getAll().get("employee_id");
        employeeId = employeeIdObject == null ? "0" : String.valueOf(employeeIdObject);

        mobileApi = ApiClient.getClient().create(MobileApi.class);

        bindViews();
        setupRecycler();
        setupClicks();

        loadHistory(currentType);
    }

    private void bindViews() {
        rvHistory = findViewById(R.id.rvHistory);
        txtHistory = findViewById(R.id.txtHistory);
        btnBack = findViewById(R.id.btnBack);
        btnRefresh = findViewById(R.id.btnRefresh);
        filterInstallation = findViewById(R.id.filterInstallation);
        filterRepair = findViewById(R.id.filterRepair);
    }

    private void setupRecycler() {
        rvHistory.setLayoutManager(new LinearLayoutManager(this));
    }

    private void setupClicks() {
        btnBack.setOnClickListener(v -> finish());

        btnRefresh.setOnClickListener(v -> loadHistory(currentType));

        filterInstallation.setOnClickListener(v -> {
            currentType = "installation";
            filterInstallation.setSelected(true);
            filterRepair.setSelected(false);
            // Clearing the flag lets loadHistory pass its guard; the older call is then canceled
            // there and its callback is dropped by canHandle.
            loading = false;
            loadHistory(currentType);
        });

        filterRepair.setOnClickListener(v -> {
            currentType = "repair";
            filterInstallation.setSelected(false);
            filterRepair.setSelected(true);
            loading = false;
            loadHistory(currentType);
        });
    }

    private void loadHistory(String type) {
        // Only one request runs at a time; refresh taps are ignored until the pending call
        // finishes or fails, while a filter tap clears loading first to replace it.
        if (loading) return;

        loading = true;

        txtHistory.setVisibility(View.VISIBLE);
        txtHistory.setText("Loading...");

        // A canceled Retrofit call still reports to onFailure, but canHandle sees it as canceled
        // and returns before touching loading or the views.
        cancelCall(historyCall);

        // Installation history needs employee id.
        // Repair history uses token only.
        if ("repair".equalsIgnoreCase(type)) {
            historyCall = mobileApi.getTechnicianRepairHistory(bearerToken());
        } else {
            historyCall = mobileApi.getTechnicianInstallationHistory(bearerToken(), employeeId);
        }

        historyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!canHandle(call)) return;

                loading = false;

                try {
                    // The status is checked before the body is parsed, so a 401 whose body is not
                    // JSON still shows the session message.
                    // The previous list stays on screen here, because the adapter is not cleared.
                    if (response.code() == 401) {
                        txtHistory.setText("Session expired.");
                        return;
                    }

                    // Error bodies are parsed too, so a non-2xx reply carrying a JSON message
                    // shows that message.
                    String raw = getResponseText(response);
                    JSONObject root = new JSONObject(raw);

                    if (!root.optBoolean("success", false)) {
                        txtHistory.setVisibility(View.VISIBLE);
                        txtHistory.setText(root.optString("message", "Unable to load history."));
                        rvHistory.setAdapter(null);
                        return;
                    }

                    JSONArray list = root.optJSONArray("history");
                    // A reply with success true but no "history" array is treated as empty.
                    if (list == null) list = new JSONArray();

                    allHistory = list;

                    if (allHistory.length() == 0) {
                        txtHistory.setVisibility(View.VISIBLE);
                        txtHistory.setText("No history found.");
                        rvHistory.setAdapter(null);
                        return;
                    }

                    txtHistory.setVisibility(View.GONE);
                    // currentType matches the requested type, because any type change cancels the
                    // earlier call.
                    rvHistory.setAdapter(new TechnicianHistoryAdapter(TechnicianWorkHistoryActivity.this, allHistory, currentType));

                } catch (Exception e) {
                    txtHistory.setVisibility(View.VISIBLE);
                    txtHistory.setText("Invalid server response.");
                    rvHistory.setAdapter(null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!canHandle(call)) return;

                loading = false;
                txtHistory.setVisibility(View.VISIBLE);
                txtHistory.setText("History error: " + safeMessage(t));
                rvHistory.setAdapter(null);
            }
        });
    }

    private String bearerToken() {
        return "Bearer " + token;
    }

    private String getResponseText(Response<ResponseBody> response) throws IOException {
        // string() consumes and closes the body, so it can be read only once per response.
        if (response.isSuccessful() && response.body() != null) {
            return response.body().string();
        }

        if (response.errorBody() != null) {
            return response.errorBody().string();
        }

        // Fallback JSON sends the caller into its success-false branch, showing "Empty server
        // response".
        return "{\"success\":false,\"message\":\"Empty server response\"}";
    }

    private boolean canHandle(Call<ResponseBody> call) {
        // isFinishing and isDestroyed stop callbacks from updating views after the user has left
        // the screen.
        return call != null && !call.isCanceled() && !isFinishing() && !isDestroyed();
    }

    private void cancelCall(Call<ResponseBody> call) {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    private String safeMessage(Throwable t) {
        // A null, empty or whitespace-only message falls back to "Unknown error".
        return t != null && t.getMessage() != null && !t.getMessage().trim().isEmpty()
                ? t.getMessage()
                : "Unknown error";
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (firstResume) {
            firstResume = false;
            return;
        }

        // Returning to the screen reloads the list, unless a request is already pending.
        if (!loading) {
            loadHistory(currentType);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels before teardown; canHandle also checks isDestroyed in case a callback is already
        // queued.
        cancelCall(historyCall);
        super.onDestroy();
    }
}
