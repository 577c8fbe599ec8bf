/*
 * Fetches the signed-in employee's payroll information from the server using the stored bearer
 * token. It fills an off-screen layout with payroll, bank and year-to-date values, draws that
 * layout into a bitmap and shows the bitmap in a single ImageView. onCreate binds the views, reads
 * the token, builds the API and the back button, then starts the request. The callback either
 * reports a problem through txtMessage or passes the parsed JSON to generatePayrollImage, which
 * formats each field and hands the inflated view to renderToImage. The pending call and the bitmap
 * live in fields that onDestroy cancels and recycles.
 */
package com.dorvizo.employee;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.NumberFormat;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PayrollInformationActivity extends AppCompatActivity {

    private ImageButton btnBack;
    private TextView txtMessage;
    private ImageView imgPayrollInformation;

    private MobileApi mobileApi;

    /**
     * Stays empty until initializeSession runs; loadPayrollInformation treats null, empty or blank
     * as "no session" and makes no request.
     */
    private String token = "";

    /**
     * Held so that a new load or onDestroy can cancel the pending request; both callbacks return
     * early once the call is cancelled.
     */
    private Call<ResponseBody> payrollInformationCall;

    /**
     * Only the latest rendered image is held; the previous one is recycled before a new one is
     * created, and the last one is recycled in onDestroy.
     */
    private Bitmap generatedBitmap;

    /**
     * Formats amounts for the en-PH locale; money() is its only user.
     */
    private final NumberFormat peso =
            NumberFormat.getCurrencyInstance(
                    new Locale("en", "PH")
            );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payroll_information);

        // All four setup steps must run first, because loadPayrollInformation reads token,
        // mobileApi, txtMessage and imgPayrollInformation.
        initializeViews();
        initializeSession();
        initializeApi();
        initializeActions();

        loadPayrollInformation();
    }

    private void initializeViews() {
        btnBack = findViewById(R.id.btnBack);
        txtMessage = findViewById(R.id.txtMessage);
        imgPayrollInformation = findViewById(R.id.imgPayrollInformation);
    }

    private void initializeSession() {

        SharedPreferences preferences =
                getSharedPreferences(
                        "employee_app",
                        MODE_PRIVATE
                );

        // A missing key yields "", which loadPayrollInformation rejects before any network call.
        token = preferences.getString(
                "token",
                ""
        );
    }

    private void initializeApi() {
        mobileApi = ApiClient.getClient().create(MobileApi.class);
    }

    private void initializeActions() {
        btnBack.setOnClickListener(view -> finish());
    }

    private void loadPayrollInformation() {
        if (token == null || token.trim().isEmpty()) {
            showError("Session expired. Please login again.");
            return;
        }

        // Cancelling the previous request stops an older response from overwriting the view after
        // a newer request has started.
        if (payrollInformationCall != null) {
            payrollInformationCall.cancel();
        }

        // Clears the previous image so that a stale payslip is not left on screen during loading
        // or after an error.
        imgPayrollInformation.setImageDrawable(null);
        showLoading();

        payrollInformationCall =
                mobileApi.getEmployeePayrollInformation("Bearer " + token.trim());

        payrollInformationCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(
                    Call<ResponseBody> call,
                    Response<ResponseBody> response
            ) {
                // A cancelled call, or an activity that is finishing or destroyed, must not touch
                // the views.
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                try {
                    // The body is read before the status checks; for non-2xx responses it comes
                    // from errorBody, so the server's own message can still be shown.
                    String responseText = readResponseText(response);

                    // A 401 is handled before JSON parsing, so even a non-JSON 401 body produces
                    // the session message.
                    if (response.code() == 401) {
                        showError("Session expired. Please login again.");
                        return;
                    }

                    if (responseText == null || responseText.trim().isEmpty()) {
                        showError("Empty response from server.");
                        return;
                    }

                    // A body that is not a JSON object throws here and ends in the catch block's
                    // generic message.
                    JSONObject json = new JSONObject(responseText);

                    // Both HTTP success and "success": true are required. For example, a 200
                    // response with {"success":false,"message":"X"} shows "X", and a 500 response
                    // without "message" shows the default text.
                    if (!response.isSuccessful() || !json.optBoolean("success", false)) {
                        showError(
                                json.optString(
                                        "message",
                                        "Unable to load payroll information."
                                )
                        );
                        return;
                    }

                    generatePayrollImage(json);

                } catch (Exception e) {
                    // Covers failures from reading the body, JSON parsing and rendering.
                    showError("Unable to read payroll information.");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                showError("Unable to connect to the server.");
            }
        });
    }

    /**
     * A missing or non-object section is replaced by an empty object, so its fields fall back to
     * "-" or a zero amount instead of throwing.
     */
    private void generatePayrollImage(JSONObject json) {
        JSONObject payroll = json.optJSONObject("payroll");
        JSONObject bank = json.optJSONObject("bank");
        JSONObject ytd = json.optJSONObject("ytd");

        if (payroll == null) payroll = new JSONObject();
        if (bank == null) bank = new JSONObject();
        if (ytd == null) ytd = new JSONObject();

        // Inflated with no parent, so the view is never attached to the window; it exists only to
        // be measured and drawn into a bitmap.
        View root = LayoutInflater.from(this)
                .inflate(R.layout.layout_payroll_information_image, null, false);

        TextView txtPayrollType = root.findViewById(R.id.imgPayrollType);
        TextView txtSalaryType = root.findViewById(R.id.imgSalaryType);
        TextView txtBasicSalary = root.findViewById(R.id.imgBasicSalary);
        TextView txtPeriod = root.findViewById(R.id.imgPeriod);
        TextView txtPayoutDate = root.findViewById(R.id.imgPayoutDate);
        TextView txtPayrollStatus = root.findViewById(R.id.imgPayrollStatus);

        TextView txtGrossPay = root.findViewById(R.id.imgGrossPay);
        TextView txtDeductions = root.findViewById(R.id.imgDeductions);
        TextView txtNetPay = root.findViewById(R.id.imgNetPay);

        TextView txtOvertimePay = root.findViewById(R.id.imgOvertimePay);
        TextView txtHolidayPay = root.findViewById(R.id.imgHolidayPay);
        TextView txtNightDiffPay = root.findViewById(R.id.imgNightDiffPay);
        TextView txtAllowances = root.findViewById(R.id.imgAllowances);
        TextView txtIncentives = root.findViewById(R.id.imgIncentives);
        TextView txtBonuses = root.findViewById(R.id.imgBonuses);

        TextView txtLateDeduction = root.findViewById(R.id.imgLateDeduction);
        TextView txtAbsentDeduction = root.findViewById(R.id.imgAbsentDeduction);
        TextView txtLoanDeduction = root.findViewById(R.id.imgLoanDeduction);
        TextView txtCashAdvance = root.findViewById(R.id.imgCashAdvance);

        TextView txtBankName = root.findViewById(R.id.imgBankName);
        TextView txtAccountName = root.findViewById(R.id.imgAccountName);
        TextView txtAccountNumber = root.findViewById(R.id.imgAccountNumber);
        TextView txtAccountType = root.findViewById(R.id.imgAccountType);

        TextView txtYtdYear = root.findViewById(R.id.imgYtdYear);
        TextView txtYtdGross = root.findViewById(R.id.imgYtdGross);
        TextView txtYtdDeductions = root.findViewById(R.id.imgYtdDeductions);
        TextView txtYtdNet = root.findViewById(R.id.imgYtdNet);

        // optString gives "" for a missing key and "null" for a JSON null; value() turns both into
        // "-".
        txtPayrollType.setText(value(payroll.optString("payroll_type")));
        txtSalaryType.setText(value(payroll.optString("salary_type")));
        // optDouble returns the 0 default for a missing or non-numeric value, while numeric
        // strings such as "1500.5" are converted, so money() always receives a number.
        txtBasicSalary.setText(money(payroll.optDouble("basic_salary", 0)));

        // If both dates are missing, this line reads "-  —  -".
        txtPeriod.setText(
                value(payroll.optString("period_start"))
                        + "  —  "
                        + value(payroll.optString("period_end"))
        );

        txtPayoutDate.setText(value(payroll.optString("payout_date")));
        txtPayrollStatus.setText(value(payroll.optString("status")));

        txtGrossPay.setText(money(payroll.optDouble("gross_pay", 0)));
        txtDeductions.setText(money(payroll.optDouble("total_deductions", 0)));
        txtNetPay.setText(money(payroll.optDouble("net_pay", 0)));

        txtOvertimePay.setText(money(payroll.optDouble("overtime_pay", 0)));
        txtHolidayPay.setText(money(payroll.optDouble("holiday_pay", 0)));
        txtNightDiffPay.setText(money(payroll.optDouble("night_diff_pay", 0)));
        txtAllowances.setText(money(payroll.optDouble("allowances", 0)));
        txtIncentives.setText(money(payroll.optDouble("incentives", 0)));
        txtBonuses.setText(money(payroll.optDouble("bonuses", 0)));

        txtLateDeduction.setText(money(payroll.optDouble("late_deduction", 0)));
        txtAbsentDeduction.setText(money(payroll.optDouble("absent_deduction", 0)));
        txtLoanDeduction.setText(money(payroll.optDouble("loan_deduction", 0)));
        txtCashAdvance.setText(money(payroll.optDouble("cash_advance", 0)));

        txtBankName.setText(value(bank.optString("bank_name")));
        txtAccountName.setText(value(bank.optString("account_name")));
        txtAccountNumber.setText(value(bank.optString("account_number")));
        txtAccountType.setText(value(bank.optString("account_type")));

        // A missing year, or a year of 0 or less, is shown as "-".
        int ytdYear = ytd.optInt("year", 0);

        txtYtdYear.setText(
                ytdYear > 0
                        ? String.valueOf(ytdYear)
                        : "-"
        );

        txtYtdGross.setText(money(ytd.optDouble("gross_pay", 0)));
        txtYtdDeductions.setText(money(ytd.optDouble("total_deductions", 0)));
        txtYtdNet.setText(money(ytd.optDouble("net_pay", 0)));

        renderToImage(root);
    }

    /**
     * Measures the layout at exactly 900 px wide with an unbounded height, so the layout reports
     * its natural height. For example, content measuring 1400 px tall produces a 900×1400 bitmap.
     */
    private void renderToImage(View root) {
        int width = 900;

        int widthSpec =
                View.MeasureSpec.makeMeasureSpec(
                        width,
                        View.MeasureSpec.EXACTLY
                );

        int heightSpec =
                View.MeasureSpec.makeMeasureSpec(
                        0,
                        View.MeasureSpec.UNSPECIFIED
                );

        root.measure(widthSpec, heightSpec);

        int height = root.getMeasuredHeight();

        // A zero height would make Bitmap.createBitmap throw, so it is reported as an error
        // instead.
        if (height <= 0) {
            showError("Unable to generate payroll information.");
            return;
        }

        // layout must run after measure and before draw so that child views have positions;
        // without it nothing would be drawn in place.
        root.layout(0, 0, width, height);

        if (generatedBitmap != null && !generatedBitmap.isRecycled()) {
            generatedBitmap.recycle();
            generatedBitmap = null;
        }

        // ARGB_8888 uses 4 bytes per pixel, so a 900×1400 image takes about 5 MB.
        generatedBitmap = Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.ARGB_8888
        );

        Canvas canvas = new Canvas(generatedBitmap);
        // Fills the canvas first so that any transparent areas of the layout come out white.
        canvas.drawColor(Color.WHITE);

        root.draw(canvas);

        // Scales the bitmap to the ImageView's width while keeping its aspect ratio.
        imgPayrollInformation.setAdjustViewBounds(true);
        imgPayrollInformation.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imgPayrollInformation.setImageBitmap(generatedBitmap);

        // Clears the loading text once the image is shown.
        txtMessage.setText("");
    }

    private void showLoading() {
        txtMessage.setTextColor(Color.parseColor("#64748B"));
        txtMessage.setText("Loading payroll information...");
    }

    /**
     * A null or blank message falls back to the default text; any other message is shown trimmed.
     */
    private void showError(String message) {
        txtMessage.setTextColor(Color.parseColor("#DC2626"));

        txtMessage.setText(
                message == null || message.trim().isEmpty()
                        ? "Unable to load payroll information."
                        : message.trim()
        );
    }

    /**
     * Chooses body() for a successful response and errorBody() otherwise, and returns "" when
     * neither is present. string() reads and consumes the whole body, so it can be called only
     * once per response.
     */
    private String readResponseText(Response<ResponseBody> response)
            throws Exception {

        ResponseBody body =
                response.isSuccessful()
                        ? response.body()
                        : response.errorBody();

        return body == null ? "" : body.string();
    }

    /**
     * Treats null, blank and a literal "null" (in any case) as missing and shows "-" for them;
     * other text is trimmed.
     */
    private String value(String text) {
        if (text == null || text.trim().isEmpty() || text.equalsIgnoreCase("null")) {
            return "-";
        }

        return text.trim();
    }

    private String money(double value) {
        return peso.format(value);
    }

    @Override
    protected void onDestroy() {
        // After cancellation, a late callback sees isCanceled() and returns without touching the
        // views.
        if (payrollInformationCall != null) {
            payrollInformationCall.cancel();
        }

        // Frees the bitmap's pixel memory now rather than waiting for garbage collection.
        if (generatedBitmap != null && !generatedBitmap.isRecycled()) {
            generatedBitmap.recycle();
            generatedBitmap = null;
        }

        super.onDestroy();
    }
}
