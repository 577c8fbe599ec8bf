/*
 * onCreate binds the views, reads the token, fills a year spinner and loads the current year.
 * Picking a different year reloads through loadRequests, which cancels the earlier call, clears
 * the list and fetches that year's rows. The reply is ignored when its call was cancelled or the
 * screen is closing; otherwise rows go to a fresh adapter and all status text goes to txtMessage.
 */
package com.dorvizo.employee;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the requests the employee filed in the selected year (leave, overtime, loan and cash
 * advance) with their status. LeaveMonitoringAdapter binds the rows; a tap shows the details.
 */
public class RequestMonitoringActivity extends AppCompatActivity {

    private RecyclerView rvRequests;
    private TextView txtMessage;

    /**
     * Only one request is kept in flight; a new load or onDestroy cancels it.
     */
    private Call<ResponseBody> monitoringCall;

    private String token = "";
    private int selectedYear;

    /**
     * For current year Y the entries are Y, Y-1, Y-2, Y-3 and Y-4, newest first.
     */
    private final List<Integer> yearList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_monitoring);

        Spinner spinnerYear = findViewById(R.id.spinnerYear);
        rvRequests = findViewById(R.id.rvRequests);
        txtMessage = findViewById(R.id.txtMessage);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        rvRequests.setLayoutManager(new LinearLayoutManager(this));
        token = getSharedPreferences("employee_app", MODE_PRIVATE).getString("token", "");

        // Current year and the four years before it
        selectedYear = Calendar.getInstance().get(Calendar.YEAR);

        // Position 0 holds the current year, which is also the spinner's default selection.
        for (int year = selectedYear; year >= selectedYear - 4; year--) {
            yearList.add(year);
        }

        ArrayAdapter<Integer> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, yearList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerYear.setAdapter(adapter);

        // The spinner reports position 0 once it is laid out; that equals selectedYear, so only
        // the load at the end of onCreate runs.
        spinnerYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Ignores the callback for the year already shown.
                if (yearList.get(position) != selectedYear) {
                    selectedYear = yearList.get(position);
                    loadRequests();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        loadRequests();
    }

    private void loadRequests() {
        // A blank token only shows a message; no request is made.
        if (token.trim().isEmpty()) {
            txtMessage.setText("Session expired.");
            return;
        }

        // The cancelled call's callback sees isCanceled and returns without touching the views.
        if (monitoringCall != null) {
            monitoringCall.cancel();
        }

        // Clears the previous year's rows while the new ones load.
        rvRequests.setAdapter(null);
        txtMessage.setText("Loading requests...");

        monitoringCall = ApiClient.getClient().create(MobileApi.class)
                .getEmployeeRequestMonitoring("Bearer " + token.trim(), selectedYear);

        monitoringCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                try {
                    // A missing body yields an empty string, which JSONObject rejects, so the
                    // catch shows the read error.
                    ResponseBody body = response.isSuccessful() ? response.body() : response.errorBody();
                    JSONObject json = new JSONObject(body == null ? "" : body.string());

                    if (!response.isSuccessful() || !json.optBoolean("success", false)) {
                        txtMessage.setText(json.optString("message", "Unable to load requests."));
                        return;
                    }

                    JSONArray rows = json.optJSONArray("requests");
                    // A missing requests array is treated as empty.
                    rows = rows != null ? rows : new JSONArray();

                    rvRequests.setAdapter(new LeaveMonitoringAdapter(rows));
                    // An empty list names the year that was searched; otherwise the message is
                    // cleared.
                    txtMessage.setText(rows.length() == 0 ? "No requests filed in " + selectedYear + "." : "");
                } catch (Exception e) {
                    txtMessage.setText("Unable to read requests.");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Failures caused by cancel() stay silent, since a newer load or closing the
                // screen caused them.
                if (!call.isCanceled()) {
                    txtMessage.setText("Unable to connect to the server.");
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (monitoringCall != null) {
            monitoringCall.cancel();
        }

        super.onDestroy();
    }
}
