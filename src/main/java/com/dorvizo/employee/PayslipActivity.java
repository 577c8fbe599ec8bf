/*
 * Loads the employee's payslip list from the server, fills a period spinner with it and shows the
 * selected payslip's net pay, status, payout date, gross pay and deductions. Three parallel lists
 * share indices: index 0 is a placeholder (prompt label, id 0, null row), and each later index
 * holds one accepted payslip row. Choosing a spinner position calls showSummary, which sets
 * selectedPayslipId. The view and download buttons act only when that id is positive and then open
 * PayslipDetailActivity with it, with the download also passing a "save" flag. The token comes
 * from shared preferences, and the pending call is cancelled in onDestroy.
 */
package com.dorvizo.employee;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PayslipActivity extends AppCompatActivity {

    private Spinner spPayrollPeriod;

    private TextView txtNetPay;
    private TextView txtStatus;
    private TextView txtPayoutDate;
    private TextView txtGrossPay;
    private TextView txtDeductions;

    private Button btnViewPayslip;
    private Button btnDownloadPayslip;

    private MobileApi mobileApi;
    /**
     * The pending list request; it is cancelled before a reload and in onDestroy, and cancelled
     * calls are ignored in both callbacks.
     */
    private Call<ResponseBody> payslipsCall;

    /**
     * Stays empty until initializeSession runs; a blank value stops loadPayslips before any
     * request.
     */
    private String token = "";

    /**
     * Kept in step with payslipIds and payslipData, so the same index in all three lists describes
     * one spinner entry.
     */
    private final ArrayList<String> periodLabels =
            new ArrayList<>();

    /**
     * Holds 0 at the placeholder index; rows with an id of 0 or less are skipped, so every later
     * entry is positive.
     */
    private final ArrayList<Integer> payslipIds =
            new ArrayList<>();

    /**
     * Holds null at the placeholder index; showSummary treats a null row as "no selection".
     */
    private final ArrayList<JSONObject> payslipData =
            new ArrayList<>();

    /**
     * 0 means nothing is chosen. showSummary sets it, and errors, an empty list and
     * onNothingSelected reset it to 0. Both buttons read it.
     */
    private int selectedPayslipId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payslip);

        // Views must be bound before loadPayslips, which can call showEmpty immediately when the
        // token is blank.
        initializeViews();

        initializeSession();

        initializeApi();

        initializeActions();

        loadPayslips();
    }

    private void initializeViews() {
        spPayrollPeriod =
                findViewById(R.id.spPayrollPeriod);

        txtNetPay =
                findViewById(R.id.txtNetPay);

        txtStatus =
                findViewById(R.id.txtStatus);

        txtPayoutDate =
                findViewById(R.id.txtPayoutDate);

        txtGrossPay =
                findViewById(R.id.txtGrossPay);

        txtDeductions =
                findViewById(R.id.txtDeductions);

        btnViewPayslip =
                findViewById(R.id.btnViewPayslip);

        btnDownloadPayslip =
                findViewById(R.id.btnDownloadPayslip);
    }

    private void initializeSession() {

        SharedPreferences preferences =
                getSharedPreferences(
                        "employee_app",
                        MODE_PRIVATE
                );

        // A missing key yields "".
        token =
                preferences.getString(
                        "token",
                        ""
                );
    }

    private void initializeApi() {
        mobileApi =
                ApiClient.getClient().create(
                        MobileApi.class
                );
    }

    private void initializeActions() {

        // Opens the detail screen for the payslip chosen in the spinner, using the same
        // "payslip_id" extra key as downloadPayslip.
        btnViewPayslip.setOnClickListener(v -> {

            if (!hasSelectedPayslip()) {
                return;
            }

            Intent intent =
                    new Intent(
                            PayslipActivity.this,
                            PayslipDetailActivity.class
                    );

            intent.putExtra(
                    "payslip_id",
                    selectedPayslipId
            );

            startActivity(intent);
        });

        btnDownloadPayslip.setOnClickListener(v -> {

            if (!hasSelectedPayslip()) {
                return;
            }

            downloadPayslip(selectedPayslipId);
        });
    }

    /**
     * Guards both buttons: with the placeholder or nothing selected, the id is 0, so a toast is
     * shown and false is returned.
     */
    private boolean hasSelectedPayslip() {

        if (selectedPayslipId <= 0) {

            Toast.makeText(
                    this,
                    "Please select payroll period.",
                    Toast.LENGTH_LONG
            ).show();

            return false;
        }

        return true;
    }

    private void loadPayslips() {

        // With no token, no request is sent; the summary is reset and the spinner keeps whatever
        // adapter it already had.
        if (token.trim().isEmpty()) {

            Toast.makeText(
                    this,
                    "Session expired.",
                    Toast.LENGTH_LONG
            ).show();

            showEmpty();

            return;
        }

        // Cancelling the previous request keeps a late response from rebuilding the lists after a
        // newer load has started.
        if (payslipsCall != null) {
            payslipsCall.cancel();
        }

        payslipsCall =
                mobileApi.getEmployeePayslips(
                        "Bearer " + token.trim()
                );

        payslipsCall.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(
                    Call<ResponseBody> call,
                    Response<ResponseBody> response
            ) {

                if (
                        call.isCanceled()
                                || isFinishing()
                                || isDestroyed()
                ) {
                    return;
                }

                try {

                    // Uses errorBody for non-2xx responses so that the server's "message" can
                    // still be shown.
                    ResponseBody body =
                            response.isSuccessful()
                                    ? response.body()
                                    : response.errorBody();

                    // string() consumes the body, so it is read exactly once here.
                    String responseText =
                            body == null
                                    ? ""
                                    : body.string();

                    if (responseText.trim().isEmpty()) {

                        Toast.makeText(
                                PayslipActivity.this,
                                "Empty server response.",
                                Toast.LENGTH_LONG
                        ).show();

                        showEmpty();

                        return;
                    }

                    // A body that is not a JSON object throws and ends in the catch block, which
                    // resets the selection.
                    JSONObject json =
                            new JSONObject(
                                    responseText
                            );

                    // Both HTTP success and "success": true are required. For example, a 200
                    // response with {"success":false} and no "message" shows "Failed to load
                    // payslips.".
                    if (
                            !response.isSuccessful()
                                    || !json.optBoolean(
                                    "success",
                                    false
                            )
                    ) {

                        Toast.makeText(
                                PayslipActivity.this,
                                json.optString(
                                        "message",
                                        "Failed to load payslips."
                                ),
                                Toast.LENGTH_LONG
                        ).show();

                        showEmpty();

                        return;
                    }

                    // Null when "payslips" is missing or is not an array; this is treated as an
                    // empty list.
                    JSONArray rows =
                            json.optJSONArray(
                                    "payslips"
                            );

                    // The lists are cleared and the placeholder is re-added at index 0, so a
                    // reload never duplicates entries or shifts indices.
                    periodLabels.clear();
                    payslipIds.clear();
                    payslipData.clear();

                    periodLabels.add(
                            "Select payroll period"
                    );

                    payslipIds.add(0);

                    payslipData.add(null);

                    if (rows != null) {

                        for (
                                int i = 0;
                                i < rows.length();
                                i++
                        ) {

                            // Entries that are not JSON objects are skipped.
                            JSONObject row =
                                    rows.optJSONObject(i);

                            if (row == null) {
                                continue;
                            }

                            int payrollDetailId =
                                    row.optInt(
                                            "payroll_detail_id",
                                            0
                                    );

                            // Skipping rows without a positive id guarantees that every index
                            // above 0 has a positive id and a non-null row.
                            if (payrollDetailId <= 0) {
                                continue;
                            }

                            // "-" is used only when the key is absent, so a row missing period_end
                            // gets the label "<start> to -".
                            String periodStart =
                                    row.optString(
                                            "period_start",
                                            "-"
                                    );

                            String periodEnd =
                                    row.optString(
                                            "period_end",
                                            "-"
                                    );

                            String label =
                                    periodStart
                                            + " to "
                                            + periodEnd;

                            periodLabels.add(
                                    label
                            );

                            payslipIds.add(
                                    payrollDetailId
                            );

                            payslipData.add(
                                    row
                            );
                        }
                    }

                    // The adapter is backed by periodLabels itself, so the lists must not change
                    // while this adapter is in use.
                    ArrayAdapter<String> adapter =
                            new ArrayAdapter<>(
                                    PayslipActivity.this,
                                    android.R.layout
                                            .simple_spinner_item,
                                    periodLabels
                            );

                    adapter.setDropDownViewResource(
                            android.R.layout
                                    .simple_spinner_dropdown_item
                    );

                    spPayrollPeriod.setAdapter(
                            adapter
                    );

                    // Set on each successful load and replaces any earlier listener.
                    spPayrollPeriod.setOnItemSelectedListener(
                            new AdapterView.OnItemSelectedListener() {

                                @Override
                                public void onItemSelected(
                                        AdapterView<?> parent,
                                        View view,
                                        int position,
                                        long id
                                ) {
                                    showSummary(
                                            position
                                    );
                                }

                                @Override
                                public void onNothingSelected(
                                        AdapterView<?> parent
                                ) {
                                    selectedPayslipId = 0;

                                    showEmpty();
                                }
                            }
                    );

                    // Selects the first real payslip automatically. For example, 3 valid rows give
                    // 4 labels, so index 1 is selected; with only the placeholder, the selection
                    // is reset.
                    if (periodLabels.size() > 1) {

                        spPayrollPeriod.setSelection(
                                1
                        );

                    } else {

                        selectedPayslipId = 0;

                        showEmpty();
                    }

                } catch (Exception error) {

                    // Any failure while reading or parsing leaves no payslip selected, so the
                    // buttons refuse to act.
                    selectedPayslipId = 0;

                    showEmpty();

                    Toast.makeText(
                            PayslipActivity.this,
                            "Unable to load payslips.",
                            Toast.LENGTH_LONG
                    ).show();
                }
            }

            @Override
            public void onFailure(
                    Call<ResponseBody> call,
                    Throwable t
            ) {

                if (
                        call.isCanceled()
                                || isFinishing()
                                || isDestroyed()
                ) {
                    return;
                }

                // A network failure also clears the selection and the displayed values.
                selectedPayslipId = 0;

                showEmpty();

                Toast.makeText(
                        PayslipActivity.this,
                        "Unable to connect to the server.",
                        Toast.LENGTH_LONG
                ).show();
            }
        });
    }

    /**
     * Rejects the placeholder (position 0) and any position outside either list. selectedPayslipId
     * is set only after the row is confirmed to be non-null.
     */
    private void showSummary(int position) {

        if (
                position <= 0
                        || position >= payslipData.size()
                        || position >= payslipIds.size()
        ) {

            selectedPayslipId = 0;

            showEmpty();

            return;
        }

        JSONObject row =
                payslipData.get(
                        position
                );

        if (row == null) {

            selectedPayslipId = 0;

            showEmpty();

            return;
        }

        selectedPayslipId =
                payslipIds.get(
                        position
                );

        txtNetPay.setText(
                formatMoney(
                        row.optDouble(
                                "net_pay",
                                0.0
                        )
                )
        );

        // "PENDING" is used only when "status" is absent; a JSON null shows as "null".
        txtStatus.setText(
                row.optString(
                        "status",
                        "PENDING"
                )
        );

        txtPayoutDate.setText(
                row.optString(
                        "payout_date",
                        "-"
                )
        );

        txtGrossPay.setText(
                formatMoney(
                        row.optDouble(
                                "gross_pay",
                                0.0
                        )
                )
        );

        txtDeductions.setText(
                formatMoney(
                        row.optDouble(
                                "total_deductions",
                                0.0
                        )
                )
        );
    }

    /**
     * Prefixes the peso sign and formats with grouping and two decimals in the default locale. For
     * example, 12345.678 becomes "₱ 12,345.68" where the locale uses comma grouping.
     */
    private String formatMoney(
            double amount
    ) {

        return "₱ "
                + String.format(
                "%,.2f",
                amount
        );
    }

    /**
     * Resets only the displayed values; callers clear selectedPayslipId themselves where needed.
     */
    private void showEmpty() {

        txtNetPay.setText(
                "₱ 0.00"
        );

        txtStatus.setText(
                "N/A"
        );

        txtPayoutDate.setText(
                "-"
        );

        txtGrossPay.setText(
                "₱ 0.00"
        );

        txtDeductions.setText(
                "₱ 0.00"
        );
    }

    /**
     * Opens the detail screen for the given id with an extra "save" flag set to true; the toast is
     * shown before the screen starts.
     */
    private void downloadPayslip(
            int payslipId
    ) {

        Toast.makeText(
                this,
                "Preparing payslip download...",
                Toast.LENGTH_SHORT
        ).show();

        Intent intent =
                new Intent(
                        this,
                        PayslipDetailActivity.class
                );

        intent.putExtra(
                "payslip_id",
                payslipId
        );

        intent.putExtra(
                "save",
                true
        );

        startActivity(intent);
    }

    @Override
    protected void onDestroy() {

        // Lets a late callback see isCanceled() and return instead of touching a destroyed
        // activity.
        if (payslipsCall != null) {
            payslipsCall.cancel();
        }

        super.onDestroy();
    }
}
