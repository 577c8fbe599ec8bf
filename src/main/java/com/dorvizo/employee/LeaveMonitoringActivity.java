/*
 * Shows an employee's leave credits and leave applications as one rendered image, filtered by
 * month, year and status. On start it reads the stored token, sets month and year to today, builds
 * the three spinners and then sends two separate requests: one for the year's credits and one for
 * the month's applications. Each successful reply stores its rows and raises its own ready flag,
 * and the image is drawn only once both flags are set, so whichever reply arrives second does the
 * drawing. A filter change refetches only the data that depends on it, and the message line
 * reports loading and errors.
 */
package com.dorvizo.employee;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LeaveMonitoringActivity extends AppCompatActivity {

    private Spinner spinnerMonth;
    private Spinner spinnerYear;
    private Spinner spinnerStatus;

    private ImageView imgLeaveMonitoring;
    private TextView txtMessage;
    private ImageButton btnBack;

    private MobileApi mobileApi;

    /**
     * These hold the requests in flight so that a newer request or onDestroy can cancel the older
     * one; a cancelled call's callbacks return early without touching the screen.
     */
    private Call<ResponseBody> balanceCall;
    private Call<ResponseBody> monitoringCall;

    private String token = "";

    /**
     * The month is 1-based (January is 1), while spinner positions and the months array are
     * 0-based, so the code converts with plus or minus one.
     */
    private int selectedMonth;
    /**
     * The year is kept as text because it serves both as a spinner entry and as a request
     * parameter.
     */
    private String selectedYear = "";
    private String selectedStatus = "ALL";

    /**
     * This is false while the spinners are being built, so selection callbacks during setup only
     * record the value and send no request; setupFilters then loads once when setup ends.
     */
    private boolean filtersReady = false;

    /**
     * These are the last successful rows from each endpoint. They start empty and are replaced,
     * never merged, on each successful reply.
     */
    private JSONArray balanceCredits = new JSONArray();
    private JSONArray leaveRequests = new JSONArray();

    /**
     * Each flag is set by its own successful response and cleared before a refetch;
     * generateIfReady draws only when both are true.
     */
    private boolean balanceReady = false;
    private boolean monitoringReady = false;

    /**
     * The bitmap is kept so the previous image can be recycled when a new one is drawn and when
     * the activity is destroyed.
     */
    private Bitmap generatedBitmap;

    private final String[] months = {
            "January",
            "February",
            "March",
            "April",
            "May",
            "June",
            "July",
            "August",
            "September",
            "October",
            "November",
            "December"
    };

    private final List<String> yearList = new ArrayList<>();

    private final String[] statuses = {
            "ALL",
            "PENDING",
            "APPROVED",
            "DECLINED",
            "CANCELLED"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_leave_monitoring);

        // Views, token, API client and today's month and year must all be set before setupFilters,
        // because it ends with the first reloadAll, which reads every one of them.
        initializeViews();
        initializeSession();
        initializeApi();
        initializeDate();
        initializeActions();
        setupFilters();
    }

    private void initializeViews() {
        spinnerMonth = findViewById(R.id.spinnerMonth);
        spinnerYear = findViewById(R.id.spinnerYear);
        spinnerStatus = findViewById(R.id.spinnerStatus);

        imgLeaveMonitoring = findViewById(R.id.imgLeaveMonitoring);
        txtMessage = findViewById(R.id.txtMessage);
        btnBack = findViewById(R.id.btnBack);
    }

    private void initializeSession() {
        SharedPreferences prefs = getSharedPreferences(
                "employee_app",
                MODE_PRIVATE
        );

        // A missing token becomes an empty string, which hasToken rejects, so both loads stop and
        // show the session message.
        token = prefs.getString("token", "");
    }

    private void initializeApi() {
        mobileApi = ApiClient.getClient().create(MobileApi.class);
    }

    private void initializeDate() {
        Calendar now = Calendar.getInstance();

        // Calendar.MONTH counts from 0, so March comes back as 2 and is stored as 3.
        selectedMonth = now.get(Calendar.MONTH) + 1;
        selectedYear = String.valueOf(now.get(Calendar.YEAR));
    }

    private void initializeActions() {
        btnBack.setOnClickListener(v -> finish());
    }

    private void setupFilters() {
        filtersReady = false;

        setupMonth();
        setupYear();
        setupStatus();

        filtersReady = true;

        reloadAll();
    }

    private void setupMonth() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                months
        );

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerMonth.setAdapter(adapter);
        // The position is the month minus one, so month 3 selects position 2; passing false skips
        // the selection animation.
        spinnerMonth.setSelection(selectedMonth - 1, false);

        spinnerMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id
            ) {
                int newMonth = position + 1;

                // If the spinner reports the month already held, such as when it confirms its
                // initial selection, the method returns early so no duplicate request is sent.
                if (newMonth == selectedMonth) {
                    return;
                }

                selectedMonth = newMonth;

                // Leave credits depend only on the year, so a month change refetches only the
                // applications and keeps the loaded balance. A balance that did not load is
                // fetched again.
                if (filtersReady) {
                    monitoringReady = false;

                    if (!balanceReady) {
                        loadLeaveBalance();
                    }

                    loadLeaveMonitoring();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setupYear() {
        yearList.clear();

        int currentYear = Calendar.getInstance().get(Calendar.YEAR);

        // Current year and the four years before it
        for (int year = currentYear; year >= currentYear - 4; year--) {
            yearList.add(String.valueOf(year));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                yearList
        );

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerYear.setAdapter(adapter);
        // selectedYear was set from the same calendar year that heads yearList, so indexOf finds
        // position 0.
        spinnerYear.setSelection(yearList.indexOf(selectedYear), false);

        spinnerYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id
            ) {
                if (position < 0 || position >= yearList.size()) {
                    return;
                }

                String newYear = yearList.get(position);

                if (newYear.equals(selectedYear)) {
                    return;
                }

                selectedYear = newYear;

                // A year change affects both the credits and the applications, so both are
                // reloaded.
                if (filtersReady) {
                    reloadAll();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setupStatus() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                statuses
        );

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerStatus.setAdapter(adapter);
        // Position 0 is ALL, which matches the initial value of selectedStatus.
        spinnerStatus.setSelection(0, false);

        spinnerStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id
            ) {
                if (position < 0 || position >= statuses.length) {
                    return;
                }

                String newStatus = statuses[position];

                if (newStatus.equals(selectedStatus)) {
                    return;
                }

                selectedStatus = newStatus;

                if (filtersReady) {
                    // The status filter affects only the applications list, so only that request
                    // is repeated, with the balance if it did not load.
                    monitoringReady = false;

                    if (!balanceReady) {
                        loadLeaveBalance();
                    }

                    loadLeaveMonitoring();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Both flags and the shown image are cleared so nothing stale stays visible while the two
     * requests run; an image appears again only after both succeed.
     */
    private void reloadAll() {
        balanceReady = false;
        monitoringReady = false;

        imgLeaveMonitoring.setImageDrawable(null);

        loadLeaveBalance();
        loadLeaveMonitoring();
    }

    private void loadLeaveBalance() {
        if (!hasToken()) {
            showError("Session expired.");
            return;
        }

        // Cancelling the unfinished request stops its reply, which was made for an older year,
        // from overwriting balanceCredits after the newer reply.
        if (balanceCall != null) {
            balanceCall.cancel();
        }

        showLoading();

        // The authorization header is the trimmed token with "Bearer " in front; only the year is
        // sent, because credits are per year.
        balanceCall = mobileApi.getEmployeeLeaveBalance(
                "Bearer " + token.trim(),
                selectedYear
        );

        balanceCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(
                    Call<ResponseBody> call,
                    Response<ResponseBody> response
            ) {
                // Replies are skipped for cancelled calls and once the activity is finishing or
                // destroyed, so the callback never writes to the views of a screen that is going
                // away.
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                try {
                    // On an error code the error body is read instead, so the server's own message
                    // can be shown. An empty body gives an empty string, new JSONObject throws on
                    // it, and the catch below reports that the data could not be read.
                    JSONObject json = new JSONObject(readResponseText(response));

                    // Both an HTTP error and a 2xx reply whose success field is false or absent
                    // count as failure. balanceReady then stays false, so no image is drawn, and
                    // the next month or status change loads the balance again.
                    if (!response.isSuccessful() || !json.optBoolean("success", false)) {
                        showError(
                                json.optString(
                                        "message",
                                        "Unable to load leave balance."
                                )
                        );

                        return;
                    }

                    JSONArray rows = json.optJSONArray("credits");

                    // A missing credits array is treated as no credits, which buildBalance shows
                    // as an empty-state line.
                    balanceCredits = rows != null ? rows : new JSONArray();
                    balanceReady = true;

                    generateIfReady();
                } catch (Exception e) {
                    showError("Unable to read leave balance.");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A cancelled call also ends up here; that is expected when a newer request
                // replaces this one, so no error is shown.
                if (call.isCanceled()) {
                    return;
                }

                showError("Unable to connect to the server.");
            }
        });
    }

    private void loadLeaveMonitoring() {
        if (!hasToken()) {
            showError("Session expired.");
            return;
        }

        if (monitoringCall != null) {
            monitoringCall.cancel();
        }

        showLoading();

        // Sends the year, the 1-based month and the status text as it is, including ALL.
        monitoringCall = mobileApi.getEmployeeLeaveMonitoring(
                "Bearer " + token.trim(),
                selectedYear,
                selectedMonth,
                selectedStatus
        );

        monitoringCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(
                    Call<ResponseBody> call,
                    Response<ResponseBody> response
            ) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                try {
                    JSONObject json = new JSONObject(readResponseText(response));

                    if (!response.isSuccessful() || !json.optBoolean("success", false)) {
                        showError(
                                json.optString(
                                        "message",
                                        "Unable to load leave monitoring."
                                )
                        );

                        return;
                    }

                    JSONArray rows = json.optJSONArray("requests");

                    leaveRequests = rows != null ? rows : new JSONArray();
                    monitoringReady = true;

                    generateIfReady();
                } catch (Exception e) {
                    showError("Unable to read leave monitoring.");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A cancellation here is expected when a newer monitoring request replaces this
                // one, so it shows no error.
                if (call.isCanceled()) {
                    return;
                }

                showError("Unable to connect to the server.");
            }
        });
    }

    /**
     * Both success paths call this, and only the second of the two replies passes the check.
     * Clearing txtMessage removes the loading text set by showLoading.
     */
    private void generateIfReady() {
        if (!balanceReady || !monitoringReady) {
            return;
        }

        generateImage();

        txtMessage.setText("");
    }

    // Inflates the report layout off-screen and renders it into a bitmap shown in the ImageView
    private void generateImage() {
        View view = LayoutInflater.from(this).inflate(
                R.layout.layout_leave_monitoring_image,
                null,
                false
        );

        TextView txtMonth = view.findViewById(R.id.imgLeaveMonth);
        TextView txtStatus = view.findViewById(R.id.imgLeaveStatus);

        LinearLayout balanceContainer = view.findViewById(R.id.imgLeaveBalanceContainer);
        LinearLayout requestContainer = view.findViewById(R.id.imgLeaveRequestsContainer);

        txtMonth.setText(
                (months[selectedMonth - 1] + " " + selectedYear).toUpperCase(Locale.US)
        );

        // The status label reads ALL APPLICATIONS for the ALL filter and shows any other status as
        // its own name.
        txtStatus.setText(selectedStatus.equals("ALL") ? "ALL APPLICATIONS" : selectedStatus);

        buildBalance(balanceContainer);
        buildRequests(requestContainer);

        int width = 1200;

        int widthSpec = View.MeasureSpec.makeMeasureSpec(
                width,
                View.MeasureSpec.EXACTLY
        );

        // UNSPECIFIED lets the layout take as much height as its rows need, so a longer list makes
        // a taller bitmap.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(
                0,
                View.MeasureSpec.UNSPECIFIED
        );

        view.measure(widthSpec, heightSpec);

        int height = view.getMeasuredHeight();

        // The inflated view is never attached to a window, so it has to be measured and laid out
        // by hand before it can draw.
        view.layout(0, 0, width, height);

        if (generatedBitmap != null && !generatedBitmap.isRecycled()) {
            generatedBitmap.recycle();
        }

        // ARGB_8888 uses 4 bytes per pixel, so a layout measured at 2000 pixels high needs 1200 ×
        // 2000 × 4 = 9,600,000 bytes.
        generatedBitmap = Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.ARGB_8888
        );

        Canvas canvas = new Canvas(generatedBitmap);

        // A new bitmap starts transparent; filling it with white gives the image a solid
        // background wherever the layout draws none.
        canvas.drawColor(Color.WHITE);

        view.draw(canvas);

        imgLeaveMonitoring.setImageBitmap(generatedBitmap);
    }

    private void buildBalance(LinearLayout container) {
        container.removeAllViews();

        if (balanceCredits.length() == 0) {
            container.addView(createSimpleText("No leave credits found."));

            return;
        }

        for (int i = 0; i < balanceCredits.length(); i++) {
            JSONObject row = balanceCredits.optJSONObject(i);

            // Any entry that is not a JSON object is skipped without a card.
            if (row == null) {
                continue;
            }

            // Each credit becomes one card, with the name on the first line and the totals on the
            // second. optString returns numbers as text, so a total of 10, used 3 and remaining 7
            // prints "Total: 10   Used: 3   Remaining: 7".
            String text = value(row.optString("leave_name"), "Leave")
                    + "\nTotal: "
                    + value(row.optString("total_credits"), "0")
                    + "   Used: "
                    + value(row.optString("used_credits"), "0")
                    + "   Remaining: "
                    + value(row.optString("remaining_credits"), "0");

            container.addView(createCardText(text));
        }
    }

    private void buildRequests(LinearLayout container) {
        container.removeAllViews();

        if (leaveRequests.length() == 0) {
            container.addView(createSimpleText("No leave applications for this month."));

            return;
        }

        for (int i = 0; i < leaveRequests.length(); i++) {
            JSONObject row = leaveRequests.optJSONObject(i);

            if (row == null) {
                continue;
            }

            String dateFrom = value(row.optString("date_from"), "-");
            String dateTo = value(row.optString("date_to"), "-");

            String leaveName = value(row.optString("leave_name"), "Leave");
            String totalDays = value(row.optString("total_days"), "0");
            String status = value(row.optString("status"), "-");
            String reason = value(row.optString("reason"), "-");

            StringBuilder text = new StringBuilder();

            text.append(leaveName);
            text.append("\n");
            text.append(dateFrom);

            // The end date is added only when it differs from the start and is present. From A to
            // B prints "A to B"; a one-day leave with both dates A prints just A; a missing end
            // date, which becomes "-", also prints just A.
            if (!dateFrom.equals(dateTo) && !"-".equals(dateTo)) {
                text.append(" to ");
                text.append(dateTo);
            }

            text.append("\nDays: ");
            text.append(totalDays);
            text.append("   Status: ");
            text.append(status);
            text.append("\nReason: ");
            text.append(reason);

            container.addView(createCardText(text.toString()));
        }
    }

    private TextView createCardText(String text) {
        TextView tv = new TextView(this);

        tv.setText(text);
        tv.setTextColor(Color.parseColor("#334155"));
        // setTextSize takes scaled pixels, while setPadding and the margins take raw pixels;
        // against the fixed 1200-pixel width these raw values stay fixed in size.
        tv.setTextSize(10);
        tv.setGravity(Gravity.START);
        tv.setPadding(16, 13, 16, 13);
        tv.setBackgroundColor(Color.parseColor("#F8FAFC"));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        // The 8-pixel bottom margin leaves a gap between consecutive cards.
        params.setMargins(0, 0, 0, 8);

        tv.setLayoutParams(params);

        return tv;
    }

    /**
     * Used for empty-state lines, in muted gray and without the card background.
     */
    private TextView createSimpleText(String text) {
        TextView tv = new TextView(this);

        tv.setText(text);
        tv.setTextColor(Color.parseColor("#64748B"));
        tv.setTextSize(10);
        tv.setPadding(10, 10, 10, 10);

        return tv;
    }

    /**
     * Both loads call this, so the line reads Loading until generateIfReady clears it or an error
     * replaces it.
     */
    private void showLoading() {
        txtMessage.setTextColor(Color.parseColor("#64748B"));
        txtMessage.setText("Loading leave records...");
    }

    /**
     * An error replaces any loading text, and the last error from either request is the one that
     * stays on screen.
     */
    private void showError(String message) {
        txtMessage.setTextColor(Color.parseColor("#DC2626"));
        txtMessage.setText(message);
    }

    private boolean hasToken() {
        // A token made only of whitespace counts as missing.
        return token != null && !token.trim().isEmpty();
    }

    private String readResponseText(Response<ResponseBody> response) throws Exception {
        okhttp3.ResponseBody body;

        if (response.isSuccessful()) {
            // Retrofit puts a non-2xx body in errorBody rather than body; string() consumes the
            // stream, so each response can be read only once.
            body = response.body();
        } else {
            body = response.errorBody();
        }

        return body == null ? "" : body.string();
    }

    // Treats null, blank and the literal "null" as missing
    private String value(String value, String fallback) {
        // optString gives an empty string for a missing key, and Android's org.json can return the
        // text null for a JSON null, so both get the fallback; a value of " 3 " comes back as 3.
        if (value == null || value.trim().isEmpty() || value.equalsIgnoreCase("null")) {
            return fallback;
        }

        return value.trim();
    }

    @Override
    protected void onDestroy() {
        // Both calls are cancelled so that no callback runs after destroy, and then the bitmap's
        // pixels are freed.
        if (balanceCall != null) {
            balanceCall.cancel();
        }

        if (monitoringCall != null) {
            monitoringCall.cancel();
        }

        if (generatedBitmap != null && !generatedBitmap.isRecycled()) {
            generatedBitmap.recycle();
            generatedBitmap = null;
        }

        super.onDestroy();
    }
}
