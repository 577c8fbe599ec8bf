/*
 * Lets a signed-in employee file a leave request. It reads a saved token, fetches leave types and
 * reasons from the server into two spinners, lets the user pick a date range with date pickers,
 * then validates the choices and posts them. Each spinner is backed by two parallel lists, one of
 * display names and one of ids, and whenever the code fills them, index 0 holds a placeholder with
 * id 0, so a spinner position maps straight to an id. Two flags and two stored Call objects keep
 * one options load and one submission in flight at a time. A successful submission sets RESULT_OK
 * and closes the screen.
 */
package com.dorvizo.employee;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LeaveActivity extends AppCompatActivity {

    private Spinner spLeaveType;
    private Spinner spReason;

    private EditText etDateFrom;
    private EditText etDateTo;

    private Button btnSubmitLeave;

    /**
     * Empty until initializeSession reads it. Every request sends it trimmed as a Bearer header,
     * and an empty or blank value blocks both loading and submitting.
     */
    private String token = "";

    private MobileApi mobileApi;

    /**
     * Kept so a repeated request can cancel the previous one, and so onDestroy can cancel whatever
     * is still pending.
     */
    private Call<ResponseBody> optionsCall;
    private Call<ResponseBody> submitCall;

    /**
     * Parallel to leaveIds: the name at position i is shown in the spinner and the id at position
     * i is sent for it, so both lists must always be cleared and added to together.
     */
    private final ArrayList<String> leaveNames = new ArrayList<>();
    private final ArrayList<Integer> leaveIds = new ArrayList<>();

    private final ArrayList<String> reasonNames = new ArrayList<>();
    private final ArrayList<Integer> reasonIds = new ArrayList<>();

    /**
     * Set before a request is enqueued and cleared in its callbacks, so taps during a pending
     * request are ignored.
     */
    private boolean loadingOptions = false;
    private boolean submittingLeave = false;

    /**
     * Zero-padded yyyy-MM-dd strings sort in calendar order as plain strings, which the date
     * checks rely on. Shared by the parsing in showDatePicker and isValidDate.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave);

        // Views must be bound before the listeners and the load touch them, and the token must be
        // read before loadLeaveOptions checks it.
        initializeViews();
        initializeSession();
        initializeApi();
        initializeActions();

        loadLeaveOptions();
    }

    private void initializeViews() {
        spLeaveType = findViewById(R.id.spLeaveType);
        spReason = findViewById(R.id.spReason);

        etDateFrom = findViewById(R.id.etDateFrom);
        etDateTo = findViewById(R.id.etDateTo);

        btnSubmitLeave = findViewById(R.id.btnSubmitLeave);
    }

    private void initializeSession() {
        SharedPreferences session = getSharedPreferences("employee_app", MODE_PRIVATE);
        token = session.getString("token", "");
    }

    private void initializeApi() {
        mobileApi = ApiClient.getClient().create(MobileApi.class);
    }

    private void initializeActions() {
        // Not focusable, so a tap opens the picker instead of the keyboard, and the text always
        // comes from the picker's format.
        etDateFrom.setFocusable(false);
        etDateFrom.setClickable(true);

        etDateTo.setFocusable(false);
        etDateTo.setClickable(true);

        etDateFrom.setOnClickListener(v -> showDatePicker(etDateFrom, true));
        etDateTo.setOnClickListener(v -> showDatePicker(etDateTo, false));

        btnSubmitLeave.setOnClickListener(v -> submitLeave());
    }

    /**
     * Seeds the picker with the field's current date, or today if the field is empty or
     * unparseable. Past days are blocked, and for the end field the start date becomes the lower
     * limit.
     */
    private void showDatePicker(EditText target, boolean isDateFrom) {
        Calendar calendar = Calendar.getInstance();

        String existingDate = target.getText().toString().trim();

        if (!existingDate.isEmpty()) {
            try {
                Date parsedDate = dateFormat.parse(existingDate);

                if (parsedDate != null) {
                    calendar.setTime(parsedDate);
                }
            } catch (Exception ignored) {
            }
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(
                this,
                (view, selectedYear, selectedMonth, selectedDay) -> {
                    // DatePicker months are zero-based, so month index 2 becomes 03. Padding makes
                    // every result ten characters long, which keeps string comparison in date
                    // order.
                    String selectedDate = String.format(
                            Locale.US,
                            "%04d-%02d-%02d",
                            selectedYear,
                            selectedMonth + 1,
                            selectedDay
                    );

                    target.setText(selectedDate);
                    // Clears any error that submitLeave left on this field.
                    target.setError(null);

                    // A start later than the chosen end clears the end, so the range never runs
                    // backwards. For example, a start ending in -12 against an end ending in -10
                    // compares greater, and the end field is emptied.
                    if (isDateFrom) {
                        String dateTo = etDateTo.getText().toString().trim();

                        if (!dateTo.isEmpty() && selectedDate.compareTo(dateTo) > 0) {
                            etDateTo.setText("");
                        }
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );

        // Today at midnight, so today itself stays selectable.
        Calendar minimumDate = Calendar.getInstance();
        minimumDate.set(Calendar.HOUR_OF_DAY, 0);
        minimumDate.set(Calendar.MINUTE, 0);
        minimumDate.set(Calendar.SECOND, 0);
        minimumDate.set(Calendar.MILLISECOND, 0);

        datePickerDialog.getDatePicker().setMinDate(minimumDate.getTimeInMillis());

        if (!isDateFrom) {
            String dateFrom = etDateFrom.getText().toString().trim();

            if (!dateFrom.isEmpty()) {
                try {
                    Date fromDate = dateFormat.parse(dateFrom);

                    if (fromDate != null) {
                        // Replaces the today limit. The parsed start is midnight local time on
                        // that day, so the start day itself can be picked as the end.
                        datePickerDialog.getDatePicker().setMinDate(fromDate.getTime());
                    }
                } catch (Exception ignored) {
                }
            }
        }

        datePickerDialog.show();
    }

    /**
     * Shows loading placeholders and disables input, then fetches the options. The callbacks pass
     * parsed JSON to parseLeaveOptions, and any failure to showOptionsError.
     */
    private void loadLeaveOptions() {
        if (loadingOptions) {
            return;
        }

        if (token == null || token.trim().isEmpty()) {
            showToast("Session expired. Please login again.");
            // Without a token nothing is requested, and the spinners keep whatever they held
            // before.
            btnSubmitLeave.setEnabled(false);
            return;
        }

        loadingOptions = true;

        spLeaveType.setEnabled(false);
        spReason.setEnabled(false);
        btnSubmitLeave.setEnabled(false);

        leaveNames.clear();
        leaveIds.clear();

        reasonNames.clear();
        reasonIds.clear();

        leaveNames.add("Loading leave types...");
        leaveIds.add(0);

        reasonNames.add("Loading reasons...");
        reasonIds.add(0);

        setSpinner(spLeaveType, leaveNames);
        setSpinner(spReason, reasonNames);

        // Drops any earlier options request so only the newest one updates the spinners.
        if (optionsCall != null) {
            optionsCall.cancel();
        }

        optionsCall = mobileApi.getEmployeeLeaveOptions("Bearer " + token.trim());

        optionsCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A cancelled call or a closing screen gets no UI updates.
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                loadingOptions = false;

                try {
                    // Reads either the success body or the error body, so the server's message can
                    // be shown even on a failing status.
                    String responseText = readResponseText(response);

                    // Checked before JSON parsing, so a 401 with a non-JSON body still shows the
                    // session message.
                    if (response.code() == 401) {
                        showOptionsError("Session expired. Please login again.");
                        return;
                    }

                    if (responseText == null || responseText.trim().isEmpty()) {
                        showOptionsError("Empty response from server.");
                        return;
                    }

                    JSONObject json = new JSONObject(responseText);

                    // A 2xx status alone is not enough; the JSON must also carry success true. The
                    // server's message is preferred when present.
                    if (!response.isSuccessful() || !json.optBoolean("success", false)) {
                        String message = json.optString("message", "Failed to load leave options.");

                        showOptionsError(message);
                        return;
                    }

                    parseLeaveOptions(json);

                } catch (Exception e) {
                    showOptionsError("Unable to read leave options.");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                loadingOptions = false;

                showOptionsError("Unable to connect to the server. Check your internet connection.");
            }
        });
    }

    /**
     * Rebuilds both lists from leave_types and leave_reasons, keeping only entries with a positive
     * id and a non-blank name. A missing array or an item that is not an object is skipped.
     */
    private void parseLeaveOptions(JSONObject json) {
        leaveNames.clear();
        leaveIds.clear();

        reasonNames.clear();
        reasonIds.clear();

        leaveNames.add("Select leave type");
        leaveIds.add(0);

        reasonNames.add("Select reason");
        reasonIds.add(0);

        JSONArray leaveTypes = json.optJSONArray("leave_types");

        if (leaveTypes != null) {
            for (int i = 0; i < leaveTypes.length(); i++) {
                JSONObject item = leaveTypes.optJSONObject(i);

                if (item == null) {
                    continue;
                }

                // optInt gives 0 for a missing or non-numeric id, and the id > 0 check below then
                // drops the entry.
                int id = item.optInt("leave_type_id", 0);
                // cleanText also rejects the literal text null, which optString can return for a
                // JSON null.
                String name = cleanText(item.optString("leave_name"));

                if (id > 0 && !name.isEmpty()) {
                    leaveIds.add(id);
                    leaveNames.add(name);
                }
            }
        }

        JSONArray reasons = json.optJSONArray("leave_reasons");

        if (reasons != null) {
            for (int i = 0; i < reasons.length(); i++) {
                JSONObject item = reasons.optJSONObject(i);

                if (item == null) {
                    continue;
                }

                int id = item.optInt("leave_reason_id", 0);
                String name = cleanText(item.optString("reason_name"));

                if (id > 0 && !name.isEmpty()) {
                    reasonIds.add(id);
                    reasonNames.add(name);
                }
            }
        }

        setSpinner(spLeaveType, leaveNames);
        setSpinner(spReason, reasonNames);

        // A size above 1 means there is at least one real option after the placeholder.
        boolean hasLeaveTypes = leaveIds.size() > 1;
        boolean hasReasons = reasonIds.size() > 1;

        spLeaveType.setEnabled(hasLeaveTypes);
        spReason.setEnabled(hasReasons);
        btnSubmitLeave.setEnabled(hasLeaveTypes && hasReasons);

        if (!hasLeaveTypes) {
            showToast("No leave types are available.");
            return;
        }

        if (!hasReasons) {
            showToast("No leave reasons are available.");
        }
    }

    /**
     * Builds a new adapter over the given list on each call, so the spinner shows the list's
     * current contents.
     */
    private void setSpinner(Spinner spinner, ArrayList<String> data) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                data
        );

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);
    }

    /**
     * Checks the selections first, then the dates, then the token, and posts only when every check
     * passes.
     */
    private void submitLeave() {
        if (submittingLeave) {
            return;
        }

        int selectedLeavePosition = spLeaveType.getSelectedItemPosition();
        int selectedReasonPosition = spReason.getSelectedItemPosition();

        // Position 0 is the placeholder. The upper bound guards against a spinner position with no
        // matching id.
        if (selectedLeavePosition <= 0 || selectedLeavePosition >= leaveIds.size()) {
            showToast("Please select leave type.");
            return;
        }

        if (selectedReasonPosition <= 0 || selectedReasonPosition >= reasonIds.size()) {
            showToast("Please select reason.");
            return;
        }

        String dateFrom = etDateFrom.getText().toString().trim();
        String dateTo = etDateTo.getText().toString().trim();

        if (dateFrom.isEmpty()) {
            etDateFrom.setError("Date from is required");
            showToast("Please select date from.");
            return;
        }

        if (dateTo.isEmpty()) {
            etDateTo.setError("Date to is required");
            showToast("Please select date to.");
            return;
        }

        // Strict parsing rejects text that is not a real day.
        if (!isValidDate(dateFrom)) {
            etDateFrom.setError("Invalid date");
            return;
        }

        if (!isValidDate(dateTo)) {
            etDateTo.setError("Invalid date");
            return;
        }

        // Plain string comparison works because both values come from the picker's zero-padded
        // format. Equal dates pass, which gives a one-day leave.
        if (dateFrom.compareTo(dateTo) > 0) {
            etDateTo.setError("Date to must be on or after date from");
            showToast("Date to cannot be earlier than date from.");
            return;
        }

        if (token == null || token.trim().isEmpty()) {
            showToast("Session expired. Please login again.");
            return;
        }

        int leaveTypeId = leaveIds.get(selectedLeavePosition);
        int reasonId = reasonIds.get(selectedReasonPosition);

        // The ids sent are the ones stored at the selected positions, never the display names.
        Map<String, Object> body = new HashMap<>();
        body.put("leave_type_id", leaveTypeId);
        body.put("leave_reason_id", reasonId);
        body.put("date_from", dateFrom);
        body.put("date_to", dateTo);

        // Set before enqueueing so repeated taps return early, and setSubmitLoading locks all
        // inputs.
        submittingLeave = true;
        setSubmitLoading(true);

        if (submitCall != null) {
            submitCall.cancel();
        }

        submitCall = mobileApi.submitEmployeeLeaveRequest(
                "Bearer " + token.trim(),
                body
        );

        submitCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                // Reset before parsing so the inputs come back on every reply path, including
                // errors.
                submittingLeave = false;
                setSubmitLoading(false);

                try {
                    String responseText = readResponseText(response);

                    if (response.code() == 401) {
                        showToast("Session expired. Please login again.");
                        return;
                    }

                    if (responseText == null || responseText.trim().isEmpty()) {
                        showToast("Empty response from server.");
                        return;
                    }

                    JSONObject json = new JSONObject(responseText);

                    // Both a 2xx status and success true are needed. The fallback message follows
                    // that outcome.
                    boolean success = response.isSuccessful() && json.optBoolean("success", false);
                    String message = json.optString(
                            "message",
                            success ? "Leave request submitted." : "Unable to submit leave request."
                    );

                    showToast(message);

                    if (success) {
                        // RESULT_OK tells the launching screen that a request was filed before
                        // this one closes.
                        setResult(RESULT_OK);
                        finish();
                    }

                } catch (Exception e) {
                    showToast("Unable to read server response.");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                submittingLeave = false;
                setSubmitLoading(false);

                showToast("Unable to connect to the server. Check your internet connection.");
            }
        });
    }

    /**
     * Chooses the body or the error body based on the status, and returns an empty string when
     * there is none. body.string() consumes the stream, so it is read once per response.
     */
    private String readResponseText(Response<ResponseBody> response) throws Exception {
        ResponseBody body;

        if (response.isSuccessful()) {
            body = response.body();
        } else {
            body = response.errorBody();
        }

        if (body == null) {
            return "";
        }

        return body.string();
    }

    /**
     * Turns off leniency on the shared formatter, so later parses in showDatePicker are strict
     * too. A value such as month 13 then fails instead of rolling over into the next year.
     */
    private boolean isValidDate(String date) {
        try {
            dateFormat.setLenient(false);

            Date parsedDate = dateFormat.parse(date);

            return parsedDate != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Locks or unlocks input around a submission. Unlocking still checks whether real options
     * exist, so a screen whose load failed stays locked.
     */
    private void setSubmitLoading(boolean loading) {
        btnSubmitLeave.setEnabled(
                !loading && leaveIds.size() > 1 && reasonIds.size() > 1
        );

        spLeaveType.setEnabled(!loading && leaveIds.size() > 1);
        spReason.setEnabled(!loading && reasonIds.size() > 1);

        etDateFrom.setEnabled(!loading);
        etDateTo.setEnabled(!loading);

        btnSubmitLeave.setText(loading ? "SUBMITTING..." : "SUBMIT LEAVE");
    }

    /**
     * Replaces both lists with error placeholders and disables all input, so nothing can be
     * submitted until a reload succeeds. A blank message falls back to a generic one.
     */
    private void showOptionsError(String message) {
        leaveNames.clear();
        leaveIds.clear();

        reasonNames.clear();
        reasonIds.clear();

        leaveNames.add("Unable to load leave types");
        leaveIds.add(0);

        reasonNames.add("Unable to load reasons");
        reasonIds.add(0);

        setSpinner(spLeaveType, leaveNames);
        setSpinner(spReason, reasonNames);

        spLeaveType.setEnabled(false);
        spReason.setEnabled(false);
        btnSubmitLeave.setEnabled(false);

        showToast(
                message == null || message.trim().isEmpty()
                        ? "Failed to load leave options."
                        : message.trim()
        );
    }

    /**
     * Treats null, blank text and the literal null in any case as empty; otherwise it returns the
     * trimmed value.
     */
    private String cleanText(String value) {
        if (value == null || value.trim().isEmpty() || value.equalsIgnoreCase("null")) {
            return "";
        }

        return value.trim();
    }

    /**
     * A blank message falls back to "Request failed." Every toast shows for the long duration.
     */
    private void showToast(String message) {
        Toast.makeText(
                this,
                message == null || message.trim().isEmpty() ? "Request failed." : message.trim(),
                Toast.LENGTH_LONG
        ).show();
    }

    @Override
    protected void onDestroy() {
        // Cancelling makes any late callback see isCanceled and return before touching the
        // destroyed views.
        if (optionsCall != null) {
            optionsCall.cancel();
        }

        if (submitCall != null) {
            submitCall.cancel();
        }

        super.onDestroy();
    }
}
