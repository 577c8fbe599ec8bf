/*
 * Shows an employee's loan balance, the loan options they can pick and their past loan requests,
 * and sends new loan requests to the server. On creation it wires the views, reads a saved bearer
 * token, builds the API service and starts one load. The load fills four spinners from parallel
 * lists that always start with a placeholder, and it enables the form only when every list has a
 * real choice. Submitting checks the selections, posts them with the same token, and on success
 * resets the form and reloads. Two flags and two stored calls stop overlapping requests, and the
 * stored calls are cancelled when the screen is destroyed.
 */
package com.dorvizo.employee;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoanActivity extends AppCompatActivity {

    private Spinner spLoanType;
    private Spinner spAmount;
    private Spinner spTerms;
    private Spinner spReason;

    private Button btnSubmitLoan;

    private TextView txtLoanBalance;
    private TextView txtLoanRequests;

    private MobileApi mobileApi;

    /**
     * The in-flight calls are kept so that a new load or submit can cancel the old one, and so
     * that onDestroy can cancel both.
     */
    private Call<ResponseBody> loansCall;
    private Call<ResponseBody> submitLoanCall;

    /**
     * Read from preferences in initializeSession. An empty value means there is no session, and
     * both load and submit then stop with a toast.
     */
    private String token = "";

    /**
     * These lists back the spinners by position, and index 0 always holds a loading or "Select"
     * placeholder. reasonIds runs in step with reasonNames and holds 0 at index 0, so one spinner
     * position gives both the reason text and its id.
     */
    private final ArrayList<String> loanNames = new ArrayList<>();
    private final ArrayList<String> amountNames = new ArrayList<>();
    private final ArrayList<String> termNames = new ArrayList<>();
    private final ArrayList<String> reasonNames = new ArrayList<>();
    private final ArrayList<Integer> reasonIds = new ArrayList<>();

    /**
     * The flags are set before a request goes out and cleared only in callbacks that get past the
     * cancelled/finishing check. They make repeat calls to loadLoans and submitLoan return at
     * once.
     */
    private boolean loadingLoans = false;
    private boolean submittingLoan = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loan);

        // The order matters. loadLoans reads the views, the token and mobileApi, so all three must
        // be set up first.
        initializeViews();
        initializeSession();
        initializeApi();
        initializeActions();
        loadLoans();
    }

    private void initializeViews() {
        spLoanType = findViewById(R.id.spLoanType);
        spAmount = findViewById(R.id.spAmount);
        spTerms = findViewById(R.id.spTerms);
        spReason = findViewById(R.id.spReason);
        btnSubmitLoan = findViewById(R.id.btnSubmitLoan);
        txtLoanBalance = findViewById(R.id.txtLoanBalance);
        txtLoanRequests = findViewById(R.id.txtLoanRequests);
    }

    private void initializeSession() {
        SharedPreferences prefs = getSharedPreferences("employee_app", MODE_PRIVATE);
        token = prefs.getString("token", "");
    }

    private void initializeApi() {
        mobileApi = ApiClient.getClient().create(MobileApi.class);
    }

    private void initializeActions() {
        btnSubmitLoan.setOnClickListener(v -> submitLoan());
    }

    private void loadLoans() {
        if (loadingLoans) return;

        // With no token nothing is requested. Submit is disabled, and the spinners keep whatever
        // state the layout gave them.
        if (token == null || token.trim().isEmpty()) {
            showToast("Session expired. Please login again.");
            btnSubmitLoan.setEnabled(false);
            return;
        }

        loadingLoans = true;

        // The whole form stays locked until parseLoanData decides which spinners have real
        // options.
        setFormEnabled(false);

        txtLoanBalance.setText("Loading loan balance...");
        txtLoanRequests.setText("Loading loan requests...");

        // The lists are replaced with a single loading entry each, so a submit made during the
        // load fails its position checks.
        prepareLoadingSpinners();

        if (loansCall != null) {
            loansCall.cancel();
        }

        String bearerToken = "Bearer " + token.trim();

        loansCall = mobileApi.getEmployeeLoans(bearerToken);
        loansCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Once the call is cancelled or the screen is closing, the callback returns before
                // touching the flag or the views.
                if (call.isCanceled() || isFinishing() || isDestroyed()) return;

                loadingLoans = false;

                try {
                    // The body is read before the status checks because on a 401 or other error
                    // the JSON comes from errorBody.
                    String responseText = readResponseText(response);

                    if (response.code() == 401) {
                        showLoadError("Session expired. Please login again.");
                        return;
                    }

                    if (responseText == null || responseText.trim().isEmpty()) {
                        showLoadError("Empty response from server.");
                        return;
                    }

                    JSONObject json = new JSONObject(responseText);

                    // Success needs both an HTTP 2xx and "success": true. A 200 with a false or
                    // missing flag still goes to the error path and shows the server's message.
                    boolean success = response.isSuccessful()
                            && json.optBoolean("success", false);

                    if (!success) {
                        showLoadError(json.optString("message", "Failed to load loans."));
                        return;
                    }

                    parseLoanData(json);

                } catch (Exception e) {
                    showLoadError("Unable to read loan information.");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) return;

                loadingLoans = false;
                showLoadError("Unable to connect to the server. Check your internet connection.");
            }
        });
    }

    private void prepareLoadingSpinners() {
        loanNames.clear();
        amountNames.clear();
        termNames.clear();
        reasonNames.clear();
        reasonIds.clear();

        loanNames.add("Loading loan types...");
        amountNames.add("Loading amounts...");
        termNames.add("Loading terms...");
        reasonNames.add("Loading reasons...");
        reasonIds.add(0);

        setSpinner(spLoanType, loanNames);
        setSpinner(spAmount, amountNames);
        setSpinner(spTerms, termNames);
        setSpinner(spReason, reasonNames);
    }

    private void parseLoanData(JSONObject json) {
        // A missing or non-numeric loan_balance shows as 0.
        double loanBalance = json.optDouble("loan_balance", 0);

        // Locale.US fixes the separators, so 12345.6 is shown as "Loan Balance: ₱ 12,345.60"
        // whatever the device locale.
        txtLoanBalance.setText(String.format(Locale.US, "Loan Balance: ₱ %,.2f", loanBalance));

        parseLoanOptions(json);
        displayLoanRequests(json);

        // A size above 1 means at least one real entry besides the placeholder. For example, an
        // empty loan_reasons array leaves reasonIds at size 1: the reason spinner and submit stay
        // disabled and a toast appears.
        boolean optionsReady = loanNames.size() > 1
                && amountNames.size() > 1
                && termNames.size() > 1
                && reasonIds.size() > 1;

        spLoanType.setEnabled(loanNames.size() > 1);
        spAmount.setEnabled(amountNames.size() > 1);
        spTerms.setEnabled(termNames.size() > 1);
        spReason.setEnabled(reasonIds.size() > 1);

        btnSubmitLoan.setEnabled(optionsReady);

        if (!optionsReady) {
            showToast("Some loan options are not available.");
        }
    }

    private void parseLoanOptions(JSONObject json) {
        loanNames.clear();
        amountNames.clear();
        termNames.clear();
        reasonNames.clear();
        reasonIds.clear();

        loanNames.add("Select loan type");
        amountNames.add("Select amount");
        termNames.add("Select terms");
        reasonNames.add("Select reason");
        reasonIds.add(0);

        // Each of the four loops skips entries that are not objects and entries whose field cleans
        // to empty. Duplicates are kept.
        JSONArray loanTypes = json.optJSONArray("loan_types");
        if (loanTypes != null) {
            for (int i = 0; i < loanTypes.length(); i++) {
                JSONObject item = loanTypes.optJSONObject(i);
                if (item == null) continue;

                String loanName = cleanText(item.optString("loan_name"));
                if (!loanName.isEmpty()) {
                    loanNames.add(loanName);
                }
            }
        }

        JSONArray loanAmounts = json.optJSONArray("loan_amounts");
        if (loanAmounts != null) {
            for (int i = 0; i < loanAmounts.length(); i++) {
                JSONObject item = loanAmounts.optJSONObject(i);
                if (item == null) continue;

                String amount = cleanText(item.optString("amount"));
                if (!amount.isEmpty()) {
                    amountNames.add(amount);
                }
            }
        }

        JSONArray loanTerms = json.optJSONArray("loan_terms");
        if (loanTerms != null) {
            for (int i = 0; i < loanTerms.length(); i++) {
                JSONObject item = loanTerms.optJSONObject(i);
                if (item == null) continue;

                String terms = cleanText(item.optString("terms_months"));
                if (!terms.isEmpty()) {
                    termNames.add(terms);
                }
            }
        }

        JSONArray loanReasons = json.optJSONArray("loan_reasons");
        if (loanReasons != null) {
            for (int i = 0; i < loanReasons.length(); i++) {
                JSONObject item = loanReasons.optJSONObject(i);
                if (item == null) continue;

                // A reason is kept only with a positive id and a non-blank name, and both lists
                // are appended together to stay aligned.
                int id = item.optInt("loan_reason_id", 0);
                String reasonName = cleanText(item.optString("reason_name"));

                if (id > 0 && !reasonName.isEmpty()) {
                    reasonIds.add(id);
                    reasonNames.add(reasonName);
                }
            }
        }

        setSpinner(spLoanType, loanNames);
        setSpinner(spAmount, amountNames);
        setSpinner(spTerms, termNames);
        setSpinner(spReason, reasonNames);
    }

    private void displayLoanRequests(JSONObject json) {
        JSONArray requests = json.optJSONArray("requests");

        // A missing, empty or non-array "requests" value shows the same message as having no
        // requests.
        if (requests == null || requests.length() == 0) {
            txtLoanRequests.setText("No loan requests yet.");
            return;
        }

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < requests.length(); i++) {
            JSONObject item = requests.optJSONObject(i);
            if (item == null) continue;

            String loanType = valueOrDefault(item.optString("loan_type"), "Loan");
            String amount = valueOrDefault(item.optString("amount"), "0");
            String terms = valueOrDefault(item.optString("terms_months"), "0");
            String reason = valueOrDefault(item.optString("reason"), "-");
            String status = valueOrDefault(item.optString("status"), "PENDING");

            // Each request becomes a block such as "Cash Loan / Amount: ₱5000 / Terms: 6 months /
            // Reason: Medical / Status: PENDING", with a blank line between blocks. Missing fields
            // fall back to the defaults above.
            sb.append(loanType).append("\n")
                    .append("Amount: ₱").append(amount).append("\n")
                    .append("Terms: ").append(terms).append(" months").append("\n")
                    .append("Reason: ").append(reason).append("\n")
                    .append("Status: ").append(status)
                    .append("\n\n");
        }

        // The builder stays empty when every entry was a non-object, so that case is shown as no
        // requests.
        if (sb.length() == 0) {
            txtLoanRequests.setText("No loan requests yet.");
        } else {
            // trim drops the blank lines left after the last block.
            txtLoanRequests.setText(sb.toString().trim());
        }
    }

    private void setSpinner(Spinner spinner, ArrayList<String> data) {
        // A new adapter is built on every call, so the spinner goes back to position 0 each time
        // its list is reloaded.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                data
        );

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    private void submitLoan() {
        if (submittingLoan) return;

        // Positions index into the same lists the adapters were built from.
        int selectedLoanPosition = spLoanType.getSelectedItemPosition();
        int selectedAmountPosition = spAmount.getSelectedItemPosition();
        int selectedTermPosition = spTerms.getSelectedItemPosition();
        int selectedReasonPosition = spReason.getSelectedItemPosition();

        // Position 0 is the "Select" placeholder, so 0 is rejected. The upper bound rejects a
        // position that no longer fits after the lists were swapped to their one-item loading
        // state.
        if (selectedLoanPosition <= 0 || selectedLoanPosition >= loanNames.size()) {
            showToast("Please select loan type.");
            return;
        }

        if (selectedAmountPosition <= 0 || selectedAmountPosition >= amountNames.size()) {
            showToast("Please select amount.");
            return;
        }

        if (selectedTermPosition <= 0 || selectedTermPosition >= termNames.size()) {
            showToast("Please select terms.");
            return;
        }

        // The bound uses reasonIds, which has the same length as reasonNames, because the id is
        // read by this position.
        if (selectedReasonPosition <= 0 || selectedReasonPosition >= reasonIds.size()) {
            showToast("Please select reason.");
            return;
        }

        if (token == null || token.trim().isEmpty()) {
            showToast("Session expired. Please login again.");
            return;
        }

        String loanType = loanNames.get(selectedLoanPosition);
        String amount = amountNames.get(selectedAmountPosition);
        String terms = termNames.get(selectedTermPosition);
        int reasonId = reasonIds.get(selectedReasonPosition);

        // Loan type, amount and terms are sent as their display text. monthly_deduction is always
        // sent as 0.
        Map<String, Object> params = new HashMap<>();
        params.put("loan_type", loanType);
        params.put("amount", amount);
        params.put("terms_months", terms);
        params.put("monthly_deduction", 0);
        params.put("loan_reason_id", reasonId);

        // The form is locked before the call is made, so a second tap cannot send a duplicate
        // request.
        submittingLoan = true;
        setSubmitLoading(true);

        if (submitLoanCall != null) {
            submitLoanCall.cancel();
        }

        String bearerToken = "Bearer " + token.trim();

        submitLoanCall = mobileApi.submitEmployeeLoanRequest(bearerToken, params);
        submitLoanCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) return;

                submittingLoan = false;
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

                    boolean success = response.isSuccessful()
                            && json.optBoolean("success", false);

                    // When the body has no "message", a default matching the outcome is shown
                    // instead.
                    String message = json.optString("message",
                            success ? "Loan request submitted." : "Unable to submit loan request.");

                    showToast(message);

                    // A successful submit resets the form and reloads, which refreshes the
                    // balance, the request list and the options.
                    if (success) {
                        resetLoanForm();
                        loadLoans();
                    }

                } catch (Exception e) {
                    showToast("Unable to read loan request response.");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) return;

                submittingLoan = false;
                setSubmitLoading(false);
                showToast("Unable to connect to the server. Check your internet connection.");
            }
        });
    }

    private void resetLoanForm() {
        // Each spinner goes back to its placeholder, but only when it has an adapter.
        if (spLoanType.getAdapter() != null) {
            spLoanType.setSelection(0);
        }

        if (spAmount.getAdapter() != null) {
            spAmount.setSelection(0);
        }

        if (spTerms.getAdapter() != null) {
            spTerms.setSelection(0);
        }

        if (spReason.getAdapter() != null) {
            spReason.setSelection(0);
        }
    }

    private void setSubmitLoading(boolean loading) {
        // The enabled states are worked out again from the list sizes, so controls with no real
        // options stay disabled after a submit ends, matching parseLoanData.
        boolean hasOptions = loanNames.size() > 1
                && amountNames.size() > 1
                && termNames.size() > 1
                && reasonIds.size() > 1;

        btnSubmitLoan.setEnabled(!loading && hasOptions);
        spLoanType.setEnabled(!loading && loanNames.size() > 1);
        spAmount.setEnabled(!loading && amountNames.size() > 1);
        spTerms.setEnabled(!loading && termNames.size() > 1);
        spReason.setEnabled(!loading && reasonIds.size() > 1);
        btnSubmitLoan.setText(loading ? "SUBMITTING..." : "SUBMIT LOAN");
    }

    /**
     * This enables or disables every control at once, ignoring the option counts. It is used while
     * a load runs and after a load error.
     */
    private void setFormEnabled(boolean enabled) {
        spLoanType.setEnabled(enabled);
        spAmount.setEnabled(enabled);
        spTerms.setEnabled(enabled);
        spReason.setEnabled(enabled);
        btnSubmitLoan.setEnabled(enabled);
    }

    private void showLoadError(String message) {
        setFormEnabled(false);
        // On a load error the balance text is reset to zero and the request text to an error
        // message, replacing any values shown earlier.
        txtLoanBalance.setText("Loan Balance: ₱ 0.00");
        txtLoanRequests.setText("Unable to load loan information.");
        showToast(message == null || message.trim().isEmpty() ? "Failed to load loans." : message.trim());
    }

    /**
     * The error body is read for non-2xx responses so the server's JSON message can still be
     * shown. string() reads the whole body, and a missing body gives "" rather than null.
     */
    private String readResponseText(Response<ResponseBody> response) throws Exception {
        ResponseBody responseBody = response.isSuccessful()
                ? response.body()
                : response.errorBody();

        if (responseBody == null) {
            return "";
        }

        return responseBody.string();
    }

    /**
     * Null, blank and the text "null" in any case all count as missing and give "". Other values
     * are returned trimmed.
     */
    private String cleanText(String value) {
        if (value == null || value.trim().isEmpty() || value.equalsIgnoreCase("null")) {
            return "";
        }

        return value.trim();
    }

    private String valueOrDefault(String value, String fallback) {
        String cleaned = cleanText(value);
        return cleaned.isEmpty() ? fallback : cleaned;
    }

    /**
     * A null or blank message becomes "Request failed.", so a toast never appears empty.
     */
    private void showToast(String message) {
        Toast.makeText(this, message == null || message.trim().isEmpty()
                ? "Request failed."
                : message.trim(), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        // Cancelling here makes any pending callback see isCanceled and return without touching
        // views that are being destroyed.
        if (loansCall != null) {
            loansCall.cancel();
        }

        if (submitLoanCall != null) {
            submitLoanCall.cancel();
        }

        super.onDestroy();
    }
}
