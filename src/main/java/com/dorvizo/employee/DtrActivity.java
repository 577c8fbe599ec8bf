/*
 * Lists the employee's daily time records. onCreate runs its setup steps in order: views, saved
 * token, API client, then the RecyclerView with DtrAdapter, then loadDtr. loadDtr sends the token
 * as a bearer header, and the callback checks the HTTP status and the JSON "success" flag.
 * parseDtrRows then refills dtrList from the "rows" array and notifies the adapter. Problems are
 * reported with toasts, and the pending call is held in dtrCall so it can be cancelled on reload
 * or destroy.
 */
package com.dorvizo.employee;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DtrActivity extends AppCompatActivity {

    private RecyclerView rvDtr;

    /**
     * Passed to DtrAdapter once and then refilled in place, never replaced.
     */
    private final ArrayList<DtrModel> dtrList = new ArrayList<>();
    private DtrAdapter adapter;

    private MobileApi mobileApi;
    private Call<ResponseBody> dtrCall;

    private String token = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dtr);

        // Order matters: views come before the RecyclerView setup, and the token, the API client
        // and the adapter must all exist before loadDtr runs.
        initializeViews();
        initializeSession();
        initializeApi();
        setupRecyclerView();
        loadDtr();
    }

    private void initializeViews() {

        rvDtr = findViewById(R.id.rvDtr);
    }

    private void initializeSession() {

        SharedPreferences sharedPreferences =
                getSharedPreferences("employee_app", MODE_PRIVATE);

        token = sharedPreferences.getString("token", "");
    }

    private void initializeApi() {

        mobileApi = ApiClient.getClient().create(MobileApi.class);
    }

    private void setupRecyclerView() {

        rvDtr.setLayoutManager(new LinearLayoutManager(this));

        adapter = new DtrAdapter(dtrList);

        rvDtr.setAdapter(adapter);
    }

    private void loadDtr() {

        // Without a token no request is made and the list stays empty.
        if (token == null || token.trim().isEmpty()) {
            Toast.makeText(this, "Session expired. Please login again.", Toast.LENGTH_LONG).show();
            return;
        }

        // The older call is cancelled so its callback returns at the isCanceled check and cannot
        // overwrite newer rows.
        if (dtrCall != null) {
            dtrCall.cancel();
        }

        dtrCall = mobileApi.getEmployeeDtr("Bearer " + token.trim());

        dtrCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (call.isCanceled() || isFinishing() || isDestroyed()) return;

                try {

                    // Read before the 401 check; on error statuses this is the error body, so the
                    // server's message can reach the toast.
                    String rawResponse = readResponseText(response);

                    if (response.code() == 401) {
                        Toast.makeText(DtrActivity.this, "Session expired. Please login again.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (rawResponse == null || rawResponse.trim().isEmpty()) {
                        Toast.makeText(DtrActivity.this, "Empty response from server.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    JSONObject root = new JSONObject(rawResponse);

                    // A 2xx reply still fails when "success" is missing or false.
                    if (!response.isSuccessful() || !root.optBoolean("success", false)) {
                        Toast.makeText(DtrActivity.this, root.optString("message", "Failed to load DTR."), Toast.LENGTH_LONG).show();
                        return;
                    }

                    parseDtrRows(root);

                } catch (Exception exception) {
                    // Reached on JSON parse errors and body read failures.
                    Toast.makeText(DtrActivity.this, "Unable to read DTR records.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {

                if (call.isCanceled() || isFinishing() || isDestroyed()) return;

                Toast.makeText(DtrActivity.this, "Unable to connect to the server. Check your internet connection.", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void parseDtrRows(JSONObject root) {

        JSONArray rowsArray = root.optJSONArray("rows");

        // Cleared even when "rows" is absent, so such a reply empties the list and shows "No DTR
        // records found."
        dtrList.clear();

        if (rowsArray != null) {

            for (int i = 0; i < rowsArray.length(); i++) {

                JSONObject object = rowsArray.optJSONObject(i);

                // Entries that are not JSON objects are skipped.
                if (object == null) {
                    continue;
                }

                // Missing or "null" text fields show "-", a missing status becomes "PRESENT", and
                // missing minute counts become 0.
                dtrList.add(new DtrModel(
                        safeValue(object.optString("attendance_date")),
                        safeValue(object.optString("time_in")),
                        safeValue(object.optString("time_out")),
                        safeStatus(object.optString("status")),
                        object.optInt("late_minutes", 0),
                        object.optInt("overtime_minutes", 0)
                ));
            }
        }

        // Refreshes the whole list, since any number of rows may have been added, removed or
        // changed.
        adapter.notifyDataSetChanged();

        if (dtrList.isEmpty()) {
            Toast.makeText(DtrActivity.this, "No DTR records found.", Toast.LENGTH_SHORT).show();
        }
    }

    private String readResponseText(Response<ResponseBody> response) throws Exception {

        ResponseBody body = response.isSuccessful()
                ? response.body()
                : response.errorBody();

        if (body == null) return "";

        return body.string();
    }

    /**
     * Returns trimmed text, or "-" for null, blank, or "null" in any letter case.
     */
    private String safeValue(String value) {

        if (value == null || value.trim().isEmpty() || value.equalsIgnoreCase("null")) {
            return "-";
        }

        return value.trim();
    }

    /**
     * Uses the same test as safeValue, but falls back to "PRESENT".
     */
    private String safeStatus(String value) {

        if (value == null || value.trim().isEmpty() || value.equalsIgnoreCase("null")) {
            return "PRESENT";
        }

        return value.trim();
    }

    @Override
    protected void onDestroy() {

        // Stops the pending callback from showing toasts for a destroyed activity.
        if (dtrCall != null) {
            dtrCall.cancel();
        }

        super.onDestroy();
    }
}
