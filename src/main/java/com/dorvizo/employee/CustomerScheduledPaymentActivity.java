/*
 * Lets a signed-in customer schedule a wallet payment for their current invoice, or view a payment
 * that is already scheduled. onCreate reads the stored token, binds the views and loads the
 * dashboard. The response sets the wallet balance and auto-deduct flag, then shows one of three
 * states: a pending or processing schedule as read-only, the detected invoice ready to schedule,
 * or the empty state. The date and time pickers write into one shared Calendar. Validation and a
 * confirmation dialog come before the POST, and a successful POST resets the screen and reloads
 * it. The invoice fields and the four flags together decide whether the schedule button is
 * enabled, and both network calls are cancelled on destroy and ignored once cancelled.
 */
package com.dorvizo.employee;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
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

public class CustomerScheduledPaymentActivity extends AppCompatActivity {

    private static final String PREFS_NAME = "employee_app";
    private static final String KEY_TOKEN = "token";
    /**
     * The customer-specific token takes precedence over the general token key when both are
     * stored.
     */
    private static final String KEY_CUSTOMER_TOKEN = "customer_token";

    /**
     * Shown when the schedule button is tapped while auto deduct is on; the server can also report
     * the same condition through its AUTO_DEDUCT_ENABLED code.
     */
    private static final String AUTO_DEDUCT_MESSAGE =
            "Scheduled Payment is available only when Auto Deduct is disabled.\n\n"
                    + "Turn off Auto Deduct from your Wallet settings before continuing.";

    private MobileApi mobileApi;
    private String authToken = "";

    private ImageButton btnBack;

    private LinearLayout cardInvoice;
    private LinearLayout emptyInvoiceState;
    private LinearLayout scheduleContent;

    private TextView txtInvoiceNo;
    private TextView txtInvoiceTitle;
    private TextView txtInvoiceDueDate;
    private TextView txtInvoiceAmount;
    private TextView txtWalletBalance;
    private TextView txtAutoDeductStatus;
    private TextView txtScheduleDate;
    private TextView txtScheduleTime;

    private TextView btnSelectDate;
    private TextView btnSelectTime;
    private TextView btnSchedulePayment;

    private ProgressBar progressLoading;

    /**
     * Both pickers write into this Calendar: the date picker sets year, month and day, and the
     * time picker sets hour and minute and zeroes seconds. It starts at the creation time, so any
     * field not yet picked keeps that value until the user picks it.
     */
    private final Calendar selectedSchedule = Calendar.getInstance();

    /**
     * Zero means no invoice is detected; scheduling requires a positive id.
     */
    private int detectedInvoiceId = 0;
    private double detectedInvoiceAmount = 0.0;

    private boolean dateSelected = false;
    private boolean timeSelected = false;
    private boolean autoDeductEnabled = false;
    /**
     * When true, the screen is read-only: the pickers and the submit button stay disabled whatever
     * the other flags say.
     */
    private boolean existingScheduleFound = false;

    /**
     * Both calls are kept so a repeat request can cancel the earlier one, and so onDestroy can
     * cancel both.
     */
    private Call<ResponseBody> dashboardCall;
    private Call<ResponseBody> createScheduleCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_scheduled_payment);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The nested getString falls back from customer_token to token, and then to an empty
        // string when neither is stored.
        authToken = prefs.getString(KEY_CUSTOMER_TOKEN, prefs.getString(KEY_TOKEN, ""));

        // Trimming means a token of only whitespace also counts as missing. The return is needed
        // because finish() does not stop the rest of onCreate from running.
        if (authToken.trim().isEmpty()) {
            Toast.makeText(this, "Customer session expired.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        mobileApi = ApiClient.getClient().create(MobileApi.class);

        // bindViews must run first, because resetScreen and the click setup both dereference the
        // bound views.
        bindViews();
        setupClicks();
        resetScreen();
        loadScheduledPaymentDashboard();
    }

    private void bindViews() {
        btnBack = findViewById(R.id.btnBack);

        cardInvoice = findViewById(R.id.cardInvoice);
        emptyInvoiceState = findViewById(R.id.emptyInvoiceState);
        scheduleContent = findViewById(R.id.scheduleContent);

        txtInvoiceNo = findViewById(R.id.txtInvoiceNo);
        txtInvoiceTitle = findViewById(R.id.txtInvoiceTitle);
        txtInvoiceDueDate = findViewById(R.id.txtInvoiceDueDate);
        txtInvoiceAmount = findViewById(R.id.txtInvoiceAmount);

        txtWalletBalance = findViewById(R.id.txtWalletBalance);
        txtAutoDeductStatus = findViewById(R.id.txtAutoDeductStatus);

        txtScheduleDate = findViewById(R.id.txtScheduleDate);
        txtScheduleTime = findViewById(R.id.txtScheduleTime);

        btnSelectDate = findViewById(R.id.btnSelectDate);
        btnSelectTime = findViewById(R.id.btnSelectTime);
        btnSchedulePayment = findViewById(R.id.btnSchedulePayment);

        progressLoading = findViewById(R.id.progressLoading);
    }

    private void setupClicks() {
        btnBack.setOnClickListener(v -> finish());

        btnSelectDate.setOnClickListener(v -> showDatePicker());

        btnSelectTime.setOnClickListener(v -> showTimePicker());

        btnSchedulePayment.setOnClickListener(v -> validateAndSchedulePayment());
    }

    /**
     * Clears the invoice and picker flags and shows the empty state. The Calendar's fields and
     * autoDeductEnabled are left as they are, but both picker flags are false, so the user has to
     * pick a date and a time again before the button can enable.
     */
    private void resetScreen() {
        detectedInvoiceId = 0;
        detectedInvoiceAmount = 0.0;

        existingScheduleFound = false;

        dateSelected = false;
        timeSelected = false;

        txtScheduleDate.setText("Select date");
        txtScheduleTime.setText("Select time");

        btnSchedulePayment.setText("SCHEDULE PAYMENT");

        btnSelectDate.setEnabled(true);
        btnSelectTime.setEnabled(true);

        showEmptyInvoice();
        updateScheduleButtonState();
    }

    /**
     * Any dashboard request still in flight is cancelled first, so only the newest response
     * updates the screen.
     */
    private void loadScheduledPaymentDashboard() {
        showLoading(true);

        cancelCall(dashboardCall);

        dashboardCall = mobileApi.getCustomerScheduledPayments(bearerToken());

        dashboardCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Callbacks for a cancelled call, or for an activity that is finishing or
                // destroyed, are dropped before any view is touched.
                if (!canHandle(call)) {
                    return;
                }

                showLoading(false);

                try {
                    // For non-2xx responses, getResponseText returns the error body, so the
                    // server's JSON message can still be shown. A body that is not JSON throws and
                    // lands in the catch below.
                    JSONObject json = new JSONObject(getResponseText(response));
                    boolean success = json.optBoolean("success", false);

                    if (!success) {
                        showEmptyInvoice();
                        showToast(json.optString("message", "Unable to load scheduled payment."));
                        return;
                    }

                    // The wallet is applied first so that autoDeductEnabled is already set when
                    // showDetectedInvoice recomputes the button state.
                    applyWalletData(json);
                    applyAutomaticInvoiceOrSchedule(json);
                } catch (Exception e) {
                    showEmptyInvoice();
                    showToast("Invalid scheduled payment response.");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!canHandle(call)) {
                    return;
                }

                showLoading(false);
                showEmptyInvoice();
                showToast("Unable to connect to the server.");
            }
        });
    }

    private void applyWalletData(JSONObject json) {
        JSONObject wallet = json.optJSONObject("wallet");

        if (wallet == null) {
            updateWalletDisplay(0.0);
            autoDeductEnabled = false;
            updateAutoDeductDisplay();
            return;
        }

        double balance = wallet.optDouble("balance", 0.0);
        autoDeductEnabled = wallet.optInt("auto_deduct", 0) == 1;

        updateWalletDisplay(balance);
        updateAutoDeductDisplay();
    }

    /**
     * Chooses the screen state in priority order: an active schedule wins over the current
     * invoice, and the invoice wins over the empty state.
     */
    private void applyAutomaticInvoiceOrSchedule(JSONObject json) {
        JSONArray data = json.optJSONArray("data");
        JSONObject activeSchedule = findActiveSchedule(data);

        if (activeSchedule != null) {
            showExistingSchedule(activeSchedule);
            return;
        }

        JSONObject currentInvoice = json.optJSONObject("current_invoice");

        if (currentInvoice == null) {
            showNoOutstandingInvoice();
            return;
        }

        int invoiceId = currentInvoice.optInt("invoice_id", 0);
        // The amount falls back to amount_total only when the "amount" key is absent. For example,
        // {"invoice_id":12,"amount_total":850} gives 850, while a non-numeric "amount" gives 0.
        double amount = currentInvoice.has("amount")
                ? currentInvoice.optDouble("amount", 0.0)
                : currentInvoice.optDouble("amount_total", 0.0);

        // Both the id and the amount must be positive. An invoice with an amount of 0 is shown as
        // having nothing outstanding.
        if (invoiceId <= 0 || amount <= 0) {
            showNoOutstandingInvoice();
            return;
        }

        showDetectedInvoice(currentInvoice);
    }

    /**
     * Returns the first object whose status is PENDING or PROCESSING, compared case-insensitively.
     * Null entries and any other status are skipped, and a missing array gives null.
     */
    private JSONObject findActiveSchedule(JSONArray data) {
        if (data == null) {
            return null;
        }

        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);

            if (item == null) {
                continue;
            }

            String status = item.optString("status", "");

            if ("PENDING".equalsIgnoreCase(status) || "PROCESSING".equalsIgnoreCase(status)) {
                return item;
            }
        }

        return null;
    }

    /**
     * The amount is read here with the same rule as the check in applyAutomaticInvoiceOrSchedule,
     * so the value shown matches the value that passed that check.
     */
    private void showDetectedInvoice(JSONObject invoice) {
        existingScheduleFound = false;

        detectedInvoiceId = invoice.optInt("invoice_id", 0);
        detectedInvoiceAmount = invoice.has("amount")
                ? invoice.optDouble("amount", 0.0)
                : invoice.optDouble("amount_total", 0.0);

        String invoiceNo = invoice.optString("invoice_no", "");
        String title = invoice.optString("invoice_title", "Internet Bill");
        String dueDate = invoice.optString("due_date", "");

        // When the invoice number is blank, a label is built from the id instead, for example
        // "Invoice #12".
        txtInvoiceNo.setText(invoiceNo.trim().isEmpty()
                ? "Invoice #" + detectedInvoiceId
                : invoiceNo);

        txtInvoiceTitle.setText(title.trim().isEmpty()
                ? "Internet Bill"
                : title);

        txtInvoiceDueDate.setText(dueDate.trim().isEmpty()
                ? "No due date"
                : "Due: " + formatApiDate(dueDate));

        txtInvoiceAmount.setText(formatMoney(detectedInvoiceAmount));

        // The button text and picker state are restored here in case an earlier existing-schedule
        // state disabled them.
        btnSchedulePayment.setText("SCHEDULE PAYMENT");
        btnSelectDate.setEnabled(true);
        btnSelectTime.setEnabled(true);

        showInvoiceContent();
        updateScheduleButtonState();
    }

    /**
     * Shows a schedule that already exists and locks the form. The button is disabled directly
     * rather than through updateScheduleButtonState.
     */
    private void showExistingSchedule(JSONObject item) {
        existingScheduleFound = true;

        detectedInvoiceId = item.optInt("invoice_id", 0);
        // The nested optDouble falls back to amount_total whenever "amount" is missing or not
        // numeric. This differs from the has() check used for current_invoice.
        detectedInvoiceAmount = item.optDouble("amount", item.optDouble("amount_total", 0.0));

        String invoiceNo = item.optString("invoice_no", "");
        String dueDate = item.optString("due_date", "");
        String scheduledDate = item.optString("scheduled_date", "");
        String scheduledTime = item.optString("scheduled_time", "");

        txtInvoiceNo.setText(invoiceNo.trim().isEmpty()
                ? "Invoice #" + detectedInvoiceId
                : invoiceNo);

        txtInvoiceTitle.setText(item.optString("invoice_title", "Internet Bill"));

        txtInvoiceDueDate.setText(dueDate.trim().isEmpty()
                ? "No due date"
                : "Due: " + formatApiDate(dueDate));

        txtInvoiceAmount.setText(formatMoney(detectedInvoiceAmount));

        // The scheduled date and time are shown exactly as the server sent them, not run through
        // formatApiDate.
        txtScheduleDate.setText(scheduledDate.trim().isEmpty()
                ? "Scheduled"
                : scheduledDate);

        txtScheduleTime.setText(scheduledTime.trim().isEmpty()
                ? "Scheduled"
                : scheduledTime);

        btnSchedulePayment.setText("PAYMENT ALREADY SCHEDULED");
        btnSchedulePayment.setEnabled(false);
        btnSchedulePayment.setAlpha(0.55f);

        btnSelectDate.setEnabled(false);
        btnSelectTime.setEnabled(false);

        showInvoiceContent();
    }

    /**
     * Disables the submit button directly and clears the invoice state, so a later call to
     * validateAndSchedulePayment rejects the submission.
     */
    private void showNoOutstandingInvoice() {
        detectedInvoiceId = 0;
        detectedInvoiceAmount = 0.0;
        existingScheduleFound = false;

        showEmptyInvoice();

        btnSchedulePayment.setEnabled(false);
        btnSchedulePayment.setAlpha(0.55f);
    }

    /**
     * The dialog opens on today's date.
     */
    private void showDatePicker() {
        Calendar today = Calendar.getInstance();

        DatePickerDialog dialog = new DatePickerDialog(
                this,
                (view, year, month, dayOfMonth) -> {
                    selectedSchedule.set(Calendar.YEAR, year);
                    selectedSchedule.set(Calendar.MONTH, month);
                    selectedSchedule.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    dateSelected = true;

                    // The display pattern is the full month name, a two-digit day and a four-digit
                    // year.
                    SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
                    txtScheduleDate.setText(sdf.format(selectedSchedule.getTime()));

                    updateScheduleButtonState();
                },
                today.get(Calendar.YEAR),
                today.get(Calendar.MONTH),
                today.get(Calendar.DAY_OF_MONTH)
        );

        // The minimum is the current instant, so earlier days cannot be picked, but today can. A
        // past time on today is rejected later by validateAndSchedulePayment.
        dialog.getDatePicker().setMinDate(today.getTimeInMillis());
        dialog.show();
    }

    /**
     * The dialog reopens at the time picked before, if there is one, and otherwise at the current
     * time. Passing false makes it a 12-hour clock with AM/PM.
     */
    private void showTimePicker() {
        Calendar now = Calendar.getInstance();

        int hour = timeSelected
                ? selectedSchedule.get(Calendar.HOUR_OF_DAY)
                : now.get(Calendar.HOUR_OF_DAY);

        int minute = timeSelected
                ? selectedSchedule.get(Calendar.MINUTE)
                : now.get(Calendar.MINUTE);

        TimePickerDialog dialog = new TimePickerDialog(
                this,
                (view, selectedHour, selectedMinute) -> {
                    selectedSchedule.set(Calendar.HOUR_OF_DAY, selectedHour);
                    selectedSchedule.set(Calendar.MINUTE, selectedMinute);
                    // Zeroing seconds and milliseconds makes the stored instant fall exactly on
                    // the chosen minute, which is also what the API string sends.
                    selectedSchedule.set(Calendar.SECOND, 0);
                    selectedSchedule.set(Calendar.MILLISECOND, 0);

                    timeSelected = true;

                    SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
                    txtScheduleTime.setText(sdf.format(selectedSchedule.getTime()));

                    updateScheduleButtonState();
                },
                hour,
                minute,
                false
        );

        dialog.show();
    }

    /**
     * Checks run in a fixed order, and each one shows its own message and stops. The button is
     * normally disabled when any of these would fail; the auto-deduct case opens a dialog instead
     * of a toast.
     */
    private void validateAndSchedulePayment() {
        if (existingScheduleFound) {
            showToast("This payment is already scheduled.");
            return;
        }

        if (detectedInvoiceId <= 0) {
            showToast("No outstanding invoice was detected.");
            return;
        }

        if (autoDeductEnabled) {
            showAutoDeductWarning();
            return;
        }

        if (!dateSelected) {
            showToast("Please select a payment date.");
            return;
        }

        if (!timeSelected) {
            showToast("Please select a payment time.");
            return;
        }

        long scheduledTime = selectedSchedule.getTimeInMillis();

        // This catches a time earlier today, which the date picker's minimum cannot block. For
        // example, if it is 3:00 PM now, picking today at 2:30 PM is rejected here.
        if (scheduledTime <= System.currentTimeMillis()) {
            showToast("Please select a future date and time.");
            return;
        }

        showConfirmationDialog();
    }

    /**
     * Cancel just closes the dialog with no side effects; only the positive button submits.
     */
    private void showConfirmationDialog() {
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy 'at' hh:mm a", Locale.US);
        String scheduleText = sdf.format(selectedSchedule.getTime());

        String message = "Invoice: " + txtInvoiceNo.getText()
                + "\nAmount: " + formatMoney(detectedInvoiceAmount)
                + "\nSchedule: " + scheduleText
                + "\n\nThe full invoice amount will be deducted from your wallet at the scheduled time.";

        new AlertDialog.Builder(this)
                .setTitle("Confirm Scheduled Payment")
                .setMessage(message)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Schedule", (dialog, which) -> createScheduledPayment())
                .show();
    }

    /**
     * The request body carries only scheduled_at, formatted in the device's default time zone as
     * "yyyy-MM-dd HH:mm:ss". A pick of 2:30 PM gives a time part of 14:30:00.
     */
    private void createScheduledPayment() {
        showLoading(true);
        // Disabling the form while the request runs prevents a second submission or a change of
        // the schedule mid-request.
        setFormEnabled(false);

        SimpleDateFormat apiFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String scheduledAt = apiFormat.format(selectedSchedule.getTime());

        Map<String, Object> body = new HashMap<>();
        body.put("scheduled_at", scheduledAt);

        cancelCall(createScheduleCall);

        createScheduleCall = mobileApi.createCustomerScheduledPayment(bearerToken(), body);

        createScheduleCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!canHandle(call)) {
                    return;
                }

                showLoading(false);
                // The form is re-enabled before parsing, so it is usable again whatever the
                // outcome, including a parse error.
                setFormEnabled(true);

                try {
                    JSONObject json = new JSONObject(getResponseText(response));
                    boolean success = json.optBoolean("success", false);

                    // State is not refreshed here; the success dialog's Done button does the reset
                    // and reload.
                    if (success) {
                        showSuccessDialog(json.optString("message", "Payment successfully scheduled."));
                        return;
                    }

                    String code = json.optString("code", "");

                    // When the server reports auto deduct as enabled, the local flag is updated to
                    // match, which also disables the submit button.
                    if ("AUTO_DEDUCT_ENABLED".equalsIgnoreCase(code)) {
                        autoDeductEnabled = true;
                        updateAutoDeductDisplay();
                        updateScheduleButtonState();
                    }

                    showToast(json.optString("message", "Unable to schedule payment."));
                } catch (Exception e) {
                    showToast("Invalid scheduled payment response.");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!canHandle(call)) {
                    return;
                }

                showLoading(false);
                setFormEnabled(true);
                showToast("Unable to connect to the server.");
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so the user has to press Done. That resets the form and
     * reloads the dashboard, so the screen shows what the server now holds.
     */
    private void showSuccessDialog(String message) {
        new AlertDialog.Builder(this)
                .setTitle("Payment Scheduled")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Done", (dialog, which) -> {
                    resetScreen();
                    loadScheduledPaymentDashboard();
                })
                .show();
    }

    private void showAutoDeductWarning() {
        new AlertDialog.Builder(this)
                .setTitle("Auto Deduct is Enabled")
                .setMessage(AUTO_DEDUCT_MESSAGE)
                .setPositiveButton("OK", null)
                .show();
    }

    private void updateWalletDisplay(double balance) {
        txtWalletBalance.setText(formatMoney(balance));
    }

    private void updateAutoDeductDisplay() {
        txtAutoDeductStatus.setText(autoDeductEnabled
                ? "Auto Deduct: ON"
                : "Auto Deduct: OFF");

        // The status text is dimmed when auto deduct is off and shown at full opacity when it is
        // on.
        txtAutoDeductStatus.setAlpha(autoDeductEnabled ? 1.0f : 0.75f);
    }

    /**
     * The button is enabled only with a detected invoice, a picked date, a picked time and auto
     * deduct off; an existing schedule always disables it. The 0.55 alpha is the disabled look
     * used throughout this class.
     */
    private void updateScheduleButtonState() {
        if (existingScheduleFound) {
            btnSchedulePayment.setEnabled(false);
            btnSchedulePayment.setAlpha(0.55f);
            return;
        }

        boolean canSubmit = detectedInvoiceId > 0
                && dateSelected
                && timeSelected
                && !autoDeductEnabled;

        btnSchedulePayment.setEnabled(canSubmit);
        btnSchedulePayment.setAlpha(canSubmit ? 1.0f : 0.55f);
    }

    private void showInvoiceContent() {
        emptyInvoiceState.setVisibility(View.GONE);
        cardInvoice.setVisibility(View.VISIBLE);
        scheduleContent.setVisibility(View.VISIBLE);
    }

    private void showEmptyInvoice() {
        cardInvoice.setVisibility(View.GONE);
        scheduleContent.setVisibility(View.GONE);
        emptyInvoiceState.setVisibility(View.VISIBLE);
    }

    /**
     * Changes only the progress bar and the button text; the enabled state is handled by
     * setFormEnabled and updateScheduleButtonState.
     */
    private void showLoading(boolean show) {
        progressLoading.setVisibility(show ? View.VISIBLE : View.GONE);

        if (show) {
            btnSchedulePayment.setText("PLEASE WAIT...");
        } else {
            // The restored text depends on the current mode, so the read-only label survives a
            // reload.
            if (existingScheduleFound) {
                btnSchedulePayment.setText("PAYMENT ALREADY SCHEDULED");
            } else {
                btnSchedulePayment.setText("SCHEDULE PAYMENT");
            }
        }
    }

    /**
     * While a schedule exists, every control stays disabled whatever the argument. Otherwise,
     * enabling recomputes the button state instead of forcing the button on.
     */
    private void setFormEnabled(boolean enabled) {
        if (existingScheduleFound) {
            btnSelectDate.setEnabled(false);
            btnSelectTime.setEnabled(false);
            btnSchedulePayment.setEnabled(false);
            return;
        }

        btnSelectDate.setEnabled(enabled);
        btnSelectTime.setEnabled(enabled);

        if (enabled) {
            updateScheduleButtonState();
        } else {
            btnSchedulePayment.setEnabled(false);
            btnSchedulePayment.setAlpha(0.55f);
        }
    }

    private String bearerToken() {
        return "Bearer " + authToken;
    }

    /**
     * A body can be read only once, and both branches read it here. When neither a body nor an
     * error body exists, a failure JSON is returned so the callers show "Empty server response".
     * IOException is caught by the callers' generic catch.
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
     * A null or cancelled call, or an activity that is finishing or destroyed, means its result
     * must not be applied to the views.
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
     * Uses the Philippine English locale, so the result carries that locale's currency symbol and
     * two decimals, for example 850 becomes 850.00 with the peso sign.
     */
    private String formatMoney(double value) {
        NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("en", "PH"));
        return format.format(value);
    }

    /**
     * Turns a server timestamp into a long-form display date. If nothing parses, the trimmed input
     * text is returned unchanged.
     */
    private String formatApiDate(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return "No due date";
        }

        String value = raw.trim();

        // The longer patterns come first because parsing does not need to use the whole string;
        // "yyyy-MM-dd" would also accept the date prefix of a full timestamp.
        String[] inputFormats = {
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ss.SSSSSSS",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd"
        };

        for (String inputFormat : inputFormats) {
            try {
                SimpleDateFormat input = new SimpleDateFormat(inputFormat, Locale.US);
                // Strict parsing makes a pattern fail on out-of-range fields instead of rolling
                // them over, so the loop moves on to the next pattern.
                input.setLenient(false);

                SimpleDateFormat output = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
                return output.format(input.parse(value));
            } catch (Exception ignored) {
            }
        }

        return value;
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Cancelling here marks both calls as cancelled, so canHandle drops any callback that still
     * arrives after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        cancelCall(dashboardCall);
        cancelCall(createScheduleCall);
        super.onDestroy();
    }
}
