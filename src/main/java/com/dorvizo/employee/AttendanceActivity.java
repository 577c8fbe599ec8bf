/*
 * Shows the signed-in employee's attendance records as one block of text. On creation it reads a
 * token saved under "employee_app", builds the API from ApiClient and requests attendance with a
 * Bearer header. The callback turns the JSON "records" array into a date, status, time-in and
 * time-out entry per record. Loading, empty, error and result states are all written into the same
 * TextView, and the text color shows which state it holds. The pending call is kept in a field so
 * that a new request or onDestroy can cancel it.
 */
package com.dorvizo.employee;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AttendanceActivity extends AppCompatActivity {

    private TextView txtAttendanceTitle;
    private TextView txtAttendanceList;
    private ImageButton btnBackAttendance;

    private MobileApi mobileApi;
    /**
     * Holds the request in flight so loadAttendance can cancel an earlier one and onDestroy can
     * cancel it when the screen closes.
     */
    private Call<ResponseBody> attendanceCall;

    private String token = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance);

        // The order matters: the views must exist before loadAttendance writes loading or error
        // text, and the token and API must be set before the request is built.
        initializeViews();
        initializeSession();
        initializeApi();
        initializeListeners();
        loadAttendance();
    }

    private void initializeViews() {
        txtAttendanceTitle = findViewById(R.id.txtAttendanceTitle);
        txtAttendanceList = findViewById(R.id.txtAttendanceList);
        btnBackAttendance = findViewById(R.id.btnBackAttendance);
    }

    private void initializeSession() {
        SharedPreferences preferences = getSharedPreferences(
                "employee_app",
                MODE_PRIVATE
        );

        token = preferences.getString("token", "");
    }

    private void initializeApi() {
        mobileApi = ApiClient.getClient().create(MobileApi.class);
    }

    private void initializeListeners() {
        btnBackAttendance.setOnClickListener(v -> finish());
    }

    private void loadAttendance() {
        // A blank token means no request is made at all; the session message is shown straight
        // away.
        if (token == null || token.trim().isEmpty()) {
            showError("Session expired. Please log in again.");
            return;
        }

        // Cancelling the earlier call makes its callback see isCanceled and return, so a stale
        // reply cannot overwrite the newer one.
        if (attendanceCall != null) {
            attendanceCall.cancel();
        }

        showLoading();

        attendanceCall = mobileApi.getEmployeeAttendance(
                "Bearer " + token.trim()
        );

        attendanceCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(
                    Call<ResponseBody> call,
                    Response<ResponseBody> response
            ) {
                // The callback skips all view updates when its call was cancelled or the activity
                // is finishing or destroyed.
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                try {
                    String rawResponse = readResponseBody(response);

                    // A 401 is checked before parsing, so an expired session gets the fixed
                    // message even when the error body is empty or not JSON.
                    if (response.code() == 401) {
                        showError("Session expired. Please log in again.");
                        return;
                    }

                    if (rawResponse == null || rawResponse.trim().isEmpty()) {
                        showError("Empty response from server.");
                        return;
                    }

                    // A body that is not JSON throws here and ends in the generic catch message
                    // below.
                    JSONObject responseJson = new JSONObject(rawResponse);

                    // For non-2xx replies that do carry JSON, the server's "message" is shown, or
                    // the default text when that key is absent.
                    if (!response.isSuccessful()) {
                        showError(responseJson.optString(
                                "message",
                                "Failed to load attendance."
                        ));
                        return;
                    }

                    // A reply without a "success" key counts as a failure because the default here
                    // is false.
                    boolean success = responseJson.optBoolean("success", false);

                    if (!success) {
                        showError(responseJson.optString(
                                "message",
                                "Failed to load attendance."
                        ));
                        return;
                    }

                    // optJSONArray gives null when "records" is missing or is not an array, and
                    // displayAttendanceRecords then shows the empty state.
                    JSONArray records = responseJson.optJSONArray("records");
                    displayAttendanceRecords(records);

                } catch (Exception e) {
                    showError("Unable to read attendance records.");
                }
            }

            @Override
            public void onFailure(
                    Call<ResponseBody> call,
                    Throwable t
            ) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                showError("Unable to connect to the server. Check your internet connection.");
            }
        });
    }

    /**
     * Reads the success body for 2xx replies and the error body otherwise. A missing body becomes
     * "", which the caller reports as an empty response; string() consumes the body, so it is read
     * only once here.
     */
    private String readResponseBody(
            Response<ResponseBody> response
    ) throws IOException {
        ResponseBody responseBody = response.isSuccessful()
                ? response.body()
                : response.errorBody();

        if (responseBody == null) {
            return "";
        }

        return responseBody.string();
    }

    private void displayAttendanceRecords(JSONArray records) {
        if (records == null || records.length() == 0) {
            showEmptyState();
            return;
        }

        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);

            // Entries that are not JSON objects are skipped rather than failing the whole list.
            if (record == null) {
                continue;
            }

            // optString returns "" for a missing key and "null" for a JSON null, and safeValue
            // turns both into "-".
            String attendanceDate = safeValue(
                    record.optString("attendance_date")
            );

            String status = safeValue(
                    record.optString("status")
            );

            String timeIn = safeValue(
                    record.optString("time_in")
            );

            String timeOut = safeValue(
                    record.optString("time_out")
            );

            // Each record takes four lines and then a blank line; the trailing separator of the
            // last record is removed by the trim below.
            builder.append("📅 ")
                    .append(attendanceDate)
                    .append("\n");

            builder.append("Status: ")
                    .append(status)
                    .append("\n");

            builder.append("Time In: ")
                    .append(timeIn)
                    .append("\n");

            builder.append("Time Out: ")
                    .append(timeOut)
                    .append("\n\n");
        }

        // The text can only be empty here when every array entry was skipped as a non-object.
        if (builder.length() == 0) {
            showEmptyState();
            return;
        }

        txtAttendanceList.setTextColor(Color.parseColor("#1F2937"));
        txtAttendanceList.setText(builder.toString().trim());
    }

    /**
     * Trims real values and maps blank or literal "null" input to a dash, e.g. " 08:00 " becomes
     * "08:00" and "null" becomes "-".
     */
    private String safeValue(String value) {
        if (value == null || value.trim().isEmpty() || value.equalsIgnoreCase("null")) {
            return "-";
        }

        return value.trim();
    }

    private void showLoading() {
        txtAttendanceList.setTextColor(Color.parseColor("#6B7280"));
        txtAttendanceList.setText("Loading attendance records...");
    }

    private void showEmptyState() {
        txtAttendanceList.setTextColor(Color.parseColor("#6B7280"));
        txtAttendanceList.setText("No attendance records yet.");
    }

    /**
     * A null or blank message, such as an empty server "message", falls back to the default
     * failure text.
     */
    private void showError(String message) {
        txtAttendanceList.setTextColor(Color.parseColor("#DC2626"));
        txtAttendanceList.setText(
                message == null || message.trim().isEmpty()
                        ? "Failed to load attendance."
                        : message.trim()
        );
    }

    @Override
    protected void onDestroy() {
        // Cancelling here keeps the callback from touching views after the activity is gone.
        if (attendanceCall != null) {
            attendanceCall.cancel();
        }

        super.onDestroy();
    }
}
