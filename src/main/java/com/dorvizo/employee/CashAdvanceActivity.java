/*
 * Lets an employee request a cash advance. On creation it reads the saved token, builds the API,
 * wires the date field and submit button, then fetches the reason list for a spinner. Reasons live
 * in two parallel lists (display names and ids), and the spinner's selected position indexes both.
 * Each time the lists are rebuilt, index 0 is a placeholder with id 0. Submit stays disabled until
 * real reasons load; submitting validates the form, posts a map body with a bearer token, and
 * finishes with RESULT_OK on success. Both callbacks ignore results after cancellation or once the
 * activity is finishing, and onDestroy cancels pending calls.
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CashAdvanceActivity extends AppCompatActivity {

    private EditText etRequestDate;
    private EditText etAmount;
    private Spinner spReason;
    private Button btnSubmitCashAdvance;

    private MobileApi mobileApi;
    /**
     * Filled from shared preferences in initializeSession; a blank value stops both loading
     * options and submitting.
     */
    private String token = "";

    /**
     * Kept in step with reasonIds: the name at index i is shown for the id at index i.
     */
    private final ArrayList<String> reasonNames = new ArrayList<>();
    private final ArrayList<Integer> reasonIds = new ArrayList<>();

    /**
     * Held so onDestroy can cancel them.
     */
    private Call<ResponseBody> optionsCall;
    private Call<ResponseBody> submitCall;

    /**
     * Guards against overlapping loads and double submits; each is reset in its callback unless
     * the result is ignored.
     */
    private boolean loadingOptions = false;
    private boolean submittingRequest = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_advance);

        // Order matters: views must exist before actions are wired, and the token and API must be
        // ready before loadCashAdvanceOptions uses them.
        initializeViews();
        initializeSession();
        initializeApi();
        initializeActions();
        loadCashAdvanceOptions();
    }

    private void initializeViews() {
        etRequestDate = findViewById(R.id.etRequestDate);
        etAmount = findViewById(R.id.etAmount);
        spReason = findViewById(R.id.spReason);
        btnSubmitCashAdvance = findViewById(R.id.btnSubmitCashAdvance);
    }

    private void initializeSession() {
        SharedPreferences prefs = getSharedPreferences("employee_app", MODE_PRIVATE);
        token = prefs.getString("token", "");
    }

    private void initializeApi() {
        mobileApi = ApiClient.getClient().create(MobileApi.class);
    }

    private void initializeActions() {
        etRequestDate.setOnClickListener(v -> showDatePicker());
        // Without focus the field opens no keyboard, so taps go to the click listener and the date
        // can only come from the picker.
        etRequestDate.setFocusable(false);
        etRequestDate.setClickable(true);

        btnSubmitCashAdvance.setOnClickListener(v -> submitCashAdvance());
    }

    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance();

        DatePickerDialog dialog = new DatePickerDialog(
                this,
                (view, year, month, dayOfMonth) -> {
                    // The picker's month is zero-based, so month index 0 is written as 01, giving
                    // zero-padded year-month-day text.
                    String date = String.format(Locale.US,
                            "%04d-%02d-%02d",
                            year,
                            month + 1,
                            dayOfMonth);

                    etRequestDate.setText(date);
                    etRequestDate.setError(null);
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );

        // The minimum is the current moment, so today can be chosen but earlier days cannot.
        dialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        dialog.show();
    }

    private void loadCashAdvanceOptions() {
        if (loadingOptions) return;

        // With no token no request is sent; submit is disabled, and the spinner keeps whatever
        // adapter it had, which may be none.
        if (token == null || token.trim().isEmpty()) {
            Toast.makeText(this, "Session expired. Please login again.", Toast.LENGTH_LONG).show();
            btnSubmitCashAdvance.setEnabled(false);
            return;
        }

        loadingOptions = true;
        spReason.setEnabled(false);
        btnSubmitCashAdvance.setEnabled(false);

        // Shows a loading placeholder with id 0 so nothing valid can be selected while the call
        // runs.
        reasonNames.clear();
        reasonIds.clear();
        reasonNames.add("Loading reasons...");
        reasonIds.add(0);

        setReasonAdapter();

        optionsCall = mobileApi.getCashAdvanceOptions("Bearer " + token.trim());

        optionsCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) return;

                loadingOptions = false;

                try {
                    // Reads whichever body the response carries before any check, so error bodies
                    // with a server message can still be parsed.
                    String responseText = readResponseText(response);

                    // A 401 is treated as an expired session whatever the body says.
                    if (response.code() == 401) {
                        showOptionsError("Session expired. Please login again.");
                        return;
                    }

                    if (responseText == null || responseText.trim().isEmpty()) {
                        showOptionsError("Empty response from server.");
                        return;
                    }

                    JSONObject json = new JSONObject(responseText);

                    // Failure is either a non-2xx status or a missing or false success flag; the
                    // server's message is shown when present.
                    if (!response.isSuccessful() || !json.optBoolean("success", false)) {
                        showOptionsError(json.optString("message", "Failed to load cash advance options."));
                        return;
                    }

                    parseReasonOptions(json);

                } catch (Exception e) {
                    showOptionsError("Unable to read cash advance options.");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) return;

                loadingOptions = false;
                showOptionsError("Unable to connect to the server. Check your internet connection.");
            }
        });
    }

    /**
     * Rebuilds the lists with "Select reason" at index 0, then adds each entry that is an object
     * with a positive id and a non-blank name; bad entries are skipped silently.
     */
    private void parseReasonOptions(JSONObject json) {
        reasonNames.clear();
        reasonIds.clear();

        reasonNames.add("Select reason");
        reasonIds.add(0);

        JSONArray reasons = json.optJSONArray("reasons");

        if (reasons != null) {
            for (int i = 0; i < reasons.length(); i++) {
                JSONObject item = reasons.optJSONObject(i);
                if (item == null) continue;

                int reasonId = item.optInt("cash_advance_reason_id", 0);
                String reasonName = cleanText(item.optString("reason_name"));

                if (reasonId <= 0 || reasonName.isEmpty()) continue;

                reasonIds.add(reasonId);
                reasonNames.add(reasonName);
            }
        }

        // A size of 1 means only the placeholder survived, so the form is left unusable with
        // submit disabled.
        if (reasonIds.size() <= 1) {
            reasonNames.clear();
            reasonIds.clear();

            reasonNames.add("No available reasons");
            reasonIds.add(0);

            setReasonAdapter();
            spReason.setEnabled(false);
            btnSubmitCashAdvance.setEnabled(false);

            Toast.makeText(this, "No cash advance reasons are available.", Toast.LENGTH_LONG).show();
            return;
        }

        setReasonAdapter();
        spReason.setEnabled(true);
        btnSubmitCashAdvance.setEnabled(true);
    }

    private void setReasonAdapter() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                reasonNames
        );

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spReason.setAdapter(adapter);
    }

    /**
     * Checks, in order, date, amount presence, reason, number format, finite positive value,
     * minimum 100 and token; the first failure marks the field or shows a toast and stops. For
     * example "1,250" loses its comma and passes as 1250.0, while "50" fails the minimum.
     */
    private void submitCashAdvance() {
        if (submittingRequest) return;

        String requestDate = etRequestDate.getText().toString().trim();
        String amountText = etAmount.getText().toString().replace(",", "").trim();
        int selectedPosition = spReason.getSelectedItemPosition();

        if (requestDate.isEmpty()) {
            etRequestDate.setError("Request date is required");
            etRequestDate.requestFocus();
            return;
        }

        if (amountText.isEmpty()) {
            etAmount.setError("Amount is required");
            etAmount.requestFocus();
            return;
        }

        // Position 0 is the placeholder; the upper bound also rejects a position past the id list.
        if (selectedPosition <= 0 || selectedPosition >= reasonIds.size()) {
            Toast.makeText(this, "Please select reason.", Toast.LENGTH_LONG).show();
            return;
        }

        double amount;

        try {
            amount = Double.parseDouble(amountText);
        } catch (Exception e) {
            etAmount.setError("Invalid amount");
            etAmount.requestFocus();
            return;
        }

        // parseDouble accepts text such as "NaN" and "Infinity", so these are rejected here.
        if (Double.isNaN(amount) || Double.isInfinite(amount) || amount <= 0) {
            etAmount.setError("Invalid amount");
            etAmount.requestFocus();
            return;
        }

        if (amount < 100) {
            etAmount.setError("Minimum cash advance is 100");
            etAmount.requestFocus();
            return;
        }

        if (token == null || token.trim().isEmpty()) {
            Toast.makeText(this, "Session expired. Please login again.", Toast.LENGTH_LONG).show();
            return;
        }

        int reasonId = reasonIds.get(selectedPosition);

        Map<String, Object> body = new HashMap<>();
        body.put("request_date", requestDate);
        body.put("amount", amount);
        body.put("cash_advance_reason_id", reasonId);

        // Set before the call is queued so a second tap returns at the first line.
        submittingRequest = true;
        setSubmitLoading(true);

        submitCall = mobileApi.submitCashAdvanceRequest("Bearer " + token.trim(), body);

        submitCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) return;

                submittingRequest = false;
                setSubmitLoading(false);

                try {
                    String responseText = readResponseText(response);

                    if (response.code() == 401) {
                        Toast.makeText(CashAdvanceActivity.this, "Session expired. Please login again.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (responseText == null || responseText.trim().isEmpty()) {
                        Toast.makeText(CashAdvanceActivity.this, "Empty response from server.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    JSONObject json = new JSONObject(responseText);

                    // Success needs both a 2xx status and a true success flag in the body.
                    boolean success = response.isSuccessful() && json.optBoolean("success", false);
                    // The server's message wins; the fallback text depends on whether the request
                    // succeeded.
                    String message = json.optString(
                            "message",
                            success
                                    ? "Cash advance request submitted."
                                    : "Unable to submit cash advance request."
                    );

                    Toast.makeText(CashAdvanceActivity.this, message, Toast.LENGTH_LONG).show();

                    if (success) {
                        // Reports success to the launching activity before closing this screen.
                        setResult(RESULT_OK);
                        finish();
                    }

                } catch (Exception e) {
                    Toast.makeText(CashAdvanceActivity.this, "Unable to read server response.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) return;

                submittingRequest = false;
                setSubmitLoading(false);

                Toast.makeText(
                        CashAdvanceActivity.this,
                        "Unable to connect to the server. Check your internet connection.",
                        Toast.LENGTH_LONG
                ).show();
            }
        });
    }

    /**
     * Uses the normal body on a 2xx status and the error body otherwise, returning an empty string
     * when there is none; string() consumes the body, so it is read once.
     */
    private String readResponseText(Response<ResponseBody> response) throws Exception {
        ResponseBody body = response.isSuccessful()
                ? response.body()
                : response.errorBody();

        if (body == null) return "";

        return body.string();
    }

    private void setSubmitLoading(boolean loading) {
        btnSubmitCashAdvance.setEnabled(!loading);
        // The spinner is re-enabled only when real reasons exist beyond the placeholder.
        spReason.setEnabled(!loading && reasonIds.size() > 1);
        etRequestDate.setEnabled(!loading);
        etAmount.setEnabled(!loading);

        btnSubmitCashAdvance.setText(loading ? "SUBMITTING..." : "SUBMIT REQUEST");
    }

    /**
     * Resets the lists to a single error placeholder with id 0, disables the form, and shows the
     * trimmed message or a default when it is null or blank.
     */
    private void showOptionsError(String message) {
        reasonNames.clear();
        reasonIds.clear();

        reasonNames.add("Unable to load reasons");
        reasonIds.add(0);

        setReasonAdapter();

        spReason.setEnabled(false);
        btnSubmitCashAdvance.setEnabled(false);

        Toast.makeText(
                this,
                message != null && !message.trim().isEmpty()
                        ? message.trim()
                        : "Failed to load cash advance options.",
                Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Blank input and the text "null" in any letter case both become empty, which makes
     * parseReasonOptions skip that entry.
     */
    private String cleanText(String value) {
        if (value == null || value.trim().isEmpty()) return "";
        if (value.equalsIgnoreCase("null")) return "";
        return value.trim();
    }

    @Override
    protected void onDestroy() {
        // Cancelled calls make both callbacks return early through their isCanceled check.
        if (optionsCall != null) optionsCall.cancel();
        if (submitCall != null) submitCall.cancel();
        super.onDestroy();
    }
}
