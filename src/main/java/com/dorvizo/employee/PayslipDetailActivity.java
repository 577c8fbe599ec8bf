/*
 * Loads one payslip for the saved session token and the payslip id from the launching intent,
 * draws it as an image, shows it, and saves it as a PNG into the device's shared Pictures storage.
 * onCreate sets up the views, session, API client and button, then loadDetails queues the request.
 * Its callback parses the JSON and hands it to generatePayslipImage, which fills an off-screen
 * layout through the build helpers and paints it into generatedPayslipBitmap. That bitmap is the
 * shared state: the download button and savePayslipImage both refuse to run while it is null, and
 * onDestroy recycles it after cancelling any pending request. An intent extra named save makes the
 * save run automatically right after rendering.
 */
package com.dorvizo.employee;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fetches one payslip for the signed-in employee, renders it off-screen into a PNG bitmap, shows
 * it, and lets the user save it to Pictures/DorviZo.
 */
public class PayslipDetailActivity extends AppCompatActivity {

    /**
     * Created in initializeApi, which onCreate runs before loadDetails uses it.
     */
    private MobileApi mobileApi;
    /**
     * Kept so that a new load or onDestroy can cancel the request still in flight; the callback of
     * a cancelled call returns without touching the UI.
     */
    private Call<ResponseBody> payslipDetailCall;
    /**
     * Stays null until generatePayslipImage finishes drawing, and is null again after onDestroy
     * recycles it, so null means there is nothing to show or save.
     */
    private Bitmap generatedPayslipBitmap;

    /**
     * Empty until initializeSession reads it; an empty or blank value stops loadDetails before any
     * request is sent.
     */
    private String token = "";
    /**
     * Stays 0 when the intent has no payslip_id; loadDetails rejects any value of 0 or below.
     */
    private int payslipId = 0;

    private ImageView imgPayslip;
    private Button btnDownloadPayslip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payslip_detail);

        // The order matters: views must exist before initializeActions attaches the listener, and
        // the token and API client must be set before loadDetails sends the request.
        initializeViews();
        initializeSession();
        initializeApi();
        initializeActions();

        // Read before loadDetails because the request carries this id.
        payslipId = getIntent().getIntExtra("payslip_id", 0);

        loadDetails();
    }

    /**
     * Saves generatedPayslipBitmap under a new file name, choosing the storage route by Android
     * version: MediaStore on Android 10 (Q) and later, a direct file write before that. Each
     * failure path shows its own toast and returns, and any exception thrown on the way ends in
     * the generic download-failure toast.
     */
    private void savePayslipImage() {
        if (generatedPayslipBitmap == null) {
            Toast.makeText(this, "Payslip is not ready yet.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The timestamp keeps repeated saves apart, e.g. saving payslip 42 twice gives two
        // PAYSLIP_42_<millis>.png entries instead of one overwriting the other.
        String fileName = "PAYSLIP_" + payslipId + "_" + System.currentTimeMillis() + ".png";

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = getContentResolver();

                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                values.put(
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/DorviZo"
                );
                // IS_PENDING 1 keeps the new entry hidden from other apps while bytes are still
                // being written; it is cleared to 0 only after a successful write.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);

                Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                if (imageUri == null) {
                    Toast.makeText(this, "Unable to create payslip file.", Toast.LENGTH_LONG).show();
                    return;
                }

                // A null stream means nothing can be written, so the empty entry just inserted is
                // removed before returning.
                OutputStream outputStream = resolver.openOutputStream(imageUri);

                if (outputStream == null) {
                    resolver.delete(imageUri, null, null);
                    Toast.makeText(this, "Unable to open payslip file.", Toast.LENGTH_LONG).show();
                    return;
                }

                boolean saved = writePayslipPng(outputStream);

                // The stream is closed before this check so it is released on both outcomes. On
                // failure, a failed write included, the half-written entry is deleted.
                if (!saved) {
                    resolver.delete(imageUri, null, null);
                    Toast.makeText(this, "Unable to save payslip.", Toast.LENGTH_LONG).show();
                    return;
                }

                // Clearing the pending flag publishes the finished image to galleries and other
                // apps.
                ContentValues completeValues = new ContentValues();
                completeValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(imageUri, completeValues, null, null);

                Toast.makeText(this, "Payslip saved to Pictures/DorviZo", Toast.LENGTH_LONG).show();
            } else {
                // Before Q the image is written straight into the public Pictures directory,
                // inside a subfolder created on first use.
                File picturesDirectory = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES
                );

                File octaDirectory = new File(picturesDirectory, "DorviZo");

                if (!octaDirectory.exists()) {
                    boolean created = octaDirectory.mkdirs();

                    // If mkdirs returns false the folder is still missing and there is nowhere to
                    // write, so the save stops here.
                    if (!created) {
                        Toast.makeText(this, "Unable to create DorviZo folder.", Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                File imageFile = new File(octaDirectory, fileName);
                FileOutputStream outputStream = new FileOutputStream(imageFile);

                boolean saved = writePayslipPng(outputStream);

                if (!saved) {
                    // Removes the partial file so a failed write leaves no broken image behind.
                    imageFile.delete();
                    Toast.makeText(this, "Unable to save payslip.", Toast.LENGTH_LONG).show();
                    return;
                }

                // A file written directly is not in the media index, so this broadcast asks the
                // media scanner to add it and make it visible in galleries.
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                scanIntent.setData(Uri.fromFile(imageFile));
                sendBroadcast(scanIntent);

                Toast.makeText(this, "Payslip saved to Pictures/DorviZo", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Reached for anything thrown above, such as the FileNotFoundException the
            // FileOutputStream constructor raises when the file cannot be created.
            Toast.makeText(this, "Unable to download payslip.", Toast.LENGTH_LONG).show();
        }
    }

    /** Writes the payslip as a PNG and closes the stream; false when the write fails. */
    private boolean writePayslipPng(OutputStream outputStream) {
        // try-with-resources closes the caller's stream whether compress succeeds, returns false
        // or throws. PNG is lossless, so the quality value of 100 has no effect.
        try (OutputStream stream = outputStream) {
            boolean saved = generatedPayslipBitmap.compress(
                    Bitmap.CompressFormat.PNG,
                    100,
                    stream
            );

            // Flushed before the close so buffered bytes reach the file; an exception here also
            // yields false.
            stream.flush();
            return saved;
        } catch (Exception error) {
            return false;
        }
    }

    private void initializeViews() {
        imgPayslip = findViewById(R.id.imgPayslip);
        btnDownloadPayslip = findViewById(R.id.btnDownloadPayslip);
    }

    private void initializeSession() {
        SharedPreferences prefs = getSharedPreferences("employee_app", MODE_PRIVATE);

        // A missing token reads as empty, which loadDetails treats as an expired session.
        token = prefs.getString("token", "");
    }

    private void initializeApi() {
        mobileApi = ApiClient.getClient().create(MobileApi.class);
    }

    private void initializeActions() {
        // A press before the response has been rendered only shows a toast.
        btnDownloadPayslip.setOnClickListener(v -> {
            if (generatedPayslipBitmap == null) {
                Toast.makeText(this, "Payslip is not ready yet.", Toast.LENGTH_SHORT).show();
                return;
            }

            savePayslipImage();
        });
    }

    /**
     * Checks the session and the id, then fetches the payslip asynchronously; rendering and any
     * automatic save happen only in the callback.
     */
    private void loadDetails() {
        if (token.trim().isEmpty()) {
            Toast.makeText(this, "Session expired.", Toast.LENGTH_LONG).show();
            return;
        }

        if (payslipId <= 0) {
            Toast.makeText(this, "Invalid payslip.", Toast.LENGTH_LONG).show();
            return;
        }

        // Cancelling the previous request first means only the newest response can reach
        // generatePayslipImage.
        if (payslipDetailCall != null) {
            payslipDetailCall.cancel();
        }

        // The trimmed token is sent as a Bearer authorization value.
        payslipDetailCall = mobileApi.getEmployeePayslipDetail(
                "Bearer " + token.trim(),
                payslipId
        );

        payslipDetailCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Skips responses that arrive after cancellation or after the activity started
                // closing, so no toast or view update reaches a screen that is going away.
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                try {
                    // On an HTTP error the error body is read instead, so a server message inside
                    // it can still be shown.
                    ResponseBody body = response.isSuccessful()
                            ? response.body()
                            : response.errorBody();

                    // string() consumes the body, so raw is the only copy. A missing body becomes
                    // empty and is reported as an empty response.
                    String raw = body == null
                            ? ""
                            : body.string();

                    if (raw.trim().isEmpty()) {
                        Toast.makeText(PayslipDetailActivity.this, "Empty payslip response.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A body that is not valid JSON throws here and lands in the catch below,
                    // which shows the read-failure toast.
                    JSONObject json = new JSONObject(raw);

                    // Both the HTTP status and the JSON success flag must pass, and a missing flag
                    // counts as false. For example, HTTP 200 with success false shows the server's
                    // message, or the default text when message is missing.
                    if (!response.isSuccessful() || !json.optBoolean("success", false)) {
                        Toast.makeText(
                                PayslipDetailActivity.this,
                                json.optString("message", "Failed to load payslip."),
                                Toast.LENGTH_LONG
                        ).show();

                        return;
                    }

                    // Rendering failures are caught by the handler below too, including a measured
                    // height of zero, which makes Bitmap.createBitmap throw.
                    generatePayslipImage(json);

                    // The save extra lets a caller open this screen and have the image stored as
                    // soon as it is ready, without a button press.
                    if (getIntent().getBooleanExtra("save", false)) {
                        savePayslipImage();
                    }
                } catch (Exception e) {
                    Toast.makeText(PayslipDetailActivity.this, "Unable to read payslip details.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Same guard as in onResponse; onDestroy cancels the call, so a failure caused by
                // that cancellation stays silent.
                if (call.isCanceled() || isFinishing() || isDestroyed()) {
                    return;
                }

                Toast.makeText(PayslipDetailActivity.this, "Unable to connect to the server.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fills an inflated payslip layout from the response's employee, payroll, earnings,
     * adjustments and deductions objects and its top-level item arrays. It then measures the
     * layout at a fixed width and paints it into a new bitmap, which becomes
     * generatedPayslipBitmap and the ImageView's image.
     */
    private void generatePayslipImage(JSONObject json) {
        JSONObject employee = json.optJSONObject("employee");
        JSONObject payroll = json.optJSONObject("payroll");
        JSONObject earnings = json.optJSONObject("earnings");
        JSONObject adjustments = json.optJSONObject("adjustments");
        JSONObject deductions = json.optJSONObject("deductions");

        // Missing sections become empty objects, so every lookup below falls back to its default
        // instead of failing on null.
        if (employee == null) employee = new JSONObject();
        if (payroll == null) payroll = new JSONObject();
        if (earnings == null) earnings = new JSONObject();
        if (adjustments == null) adjustments = new JSONObject();
        if (deductions == null) deductions = new JSONObject();

        LayoutInflater inflater = LayoutInflater.from(this);

        // Inflated with no parent and never attached to the window; it exists only to be measured
        // and drawn into the bitmap.
        View payslipView = inflater.inflate(
                R.layout.layout_payslip_image,
                null,
                false
        );

        TextView txtPeriod = payslipView.findViewById(R.id.imgTxtPeriod);
        TextView txtCompanyHeader = payslipView.findViewById(R.id.imgTxtCompanyHeader);
        TextView txtEmployeeName = payslipView.findViewById(R.id.imgTxtEmployeeName);
        TextView txtEmployeeMeta = payslipView.findViewById(R.id.imgTxtEmployeeMeta);
        TextView txtEmployeeCompany = payslipView.findViewById(R.id.imgTxtEmployeeCompany);
        TextView txtNetPay = payslipView.findViewById(R.id.imgTxtNetPay);
        TextView txtStatus = payslipView.findViewById(R.id.imgTxtStatus);
        TextView txtEarnings = payslipView.findViewById(R.id.imgTxtEarnings);
        TextView txtAllowances = payslipView.findViewById(R.id.imgTxtAllowances);
        TextView txtDeductions = payslipView.findViewById(R.id.imgTxtDeductions);
        TextView txtSummary = payslipView.findViewById(R.id.imgTxtSummary);

        // Each missing field shows as -, e.g. when only period_start is present the line reads
        // "<start> to -  •  Payout -".
        txtPeriod.setText(
                payroll.optString("period_start", "-")
                        + " to "
                        + payroll.optString("period_end", "-")
                        + "  •  Payout "
                        + payroll.optString("payout_date", "-")
        );

        // The header falls back to a fixed company name, while the company line below falls back
        // to -.
        txtCompanyHeader.setText(
                employee.optString("company_name", "EXAMPLE COMPANY")
        );

        txtEmployeeName.setText(
                employee.optString("employee_name", "-")
        );

        txtEmployeeMeta.setText(
                employee.optString("position_name", "-")
                        + "  •  "
                        + employee.optString("employee_no", "-")
                        + "\nMonthly Rate: ₱ "
                        + money(employee.optDouble("official_rate", 0))
        );

        txtEmployeeCompany.setText(
                employee.optString("company_name", "-")
                        + "  •  "
                        + employee.optString("branch_name", "-")
        );

        txtNetPay.setText(
                "₱ " + money(payroll.optDouble("net_pay", 0))
        );

        txtStatus.setText(
                payroll.optString("status", "GENERATED")
        );

        txtEarnings.setText(buildEarnings(earnings));
        txtAllowances.setText(buildAllowances(json, adjustments));
        txtDeductions.setText(buildDeductions(json, deductions));
        txtSummary.setText(buildSummary(payroll));

        // The width is fixed at 1200 pixels. The height is left unspecified so the layout grows to
        // fit however many lines the sections produce, and that measured height sizes the bitmap.
        int imageWidth = 1200;

        int widthSpec = View.MeasureSpec.makeMeasureSpec(
                imageWidth,
                View.MeasureSpec.EXACTLY
        );

        int heightSpec = View.MeasureSpec.makeMeasureSpec(
                0,
                View.MeasureSpec.UNSPECIFIED
        );

        payslipView.measure(widthSpec, heightSpec);

        int imageHeight = payslipView.getMeasuredHeight();

        // layout must follow measure so that child views get positions inside the measured bounds
        // before draw.
        payslipView.layout(
                0,
                0,
                imageWidth,
                imageHeight
        );

        generatedPayslipBitmap = Bitmap.createBitmap(
                imageWidth,
                imageHeight,
                Bitmap.Config.ARGB_8888
        );

        Canvas canvas = new Canvas(generatedPayslipBitmap);

        // Filled white first so that areas the layout leaves transparent come out white in the
        // PNG.
        canvas.drawColor(Color.WHITE);

        payslipView.draw(canvas);

        imgPayslip.setImageBitmap(generatedPayslipBitmap);
    }
    /**
     * Lists every earnings line in a fixed order, zero amounts included, then a blank line and the
     * leave lines; the trailing newline is trimmed off. ABSENT and UNDERTIME go through
     * addMinusHours so they print as subtractions.
     */
    private String buildEarnings(JSONObject e) {
        StringBuilder s = new StringBuilder();

        addMoneyHours(s, "REG PAY", e.optDouble("reg_pay_hours", 0), e.optDouble("reg_pay", 0));
        addMinusHours(s, "ABSENT", e.optDouble("absent_hours", 0), e.optDouble("absent", 0));
        addMinusHours(s, "UNDERTIME", e.optDouble("undertime_hours", 0), e.optDouble("undertime", 0));
        addMoneyHours(s, "REG OT PAY", e.optDouble("reg_ot_pay_hours", 0), e.optDouble("reg_ot_pay", 0));
        addMoneyHours(s, "REG ND", e.optDouble("reg_nd_hours", 0), e.optDouble("reg_nd", 0));
        addMoneyHours(s, "ND OT", e.optDouble("nd_ot_hours", 0), e.optDouble("nd_ot", 0));
        addMoneyHours(s, "RD OT", e.optDouble("rd_ot_hours", 0), e.optDouble("rd_ot", 0));
        addMoneyHours(s, "RD OTEX", e.optDouble("rd_otex_hours", 0), e.optDouble("rd_otex", 0));
        addMoneyHours(s, "RD ND", e.optDouble("rd_nd_hours", 0), e.optDouble("rd_nd", 0));
        addMoneyHours(s, "LEGAL HOL OT", e.optDouble("legal_hol_ot_hours", 0), e.optDouble("legal_hol_ot", 0));
        addMoneyHours(s, "LEGAL HOL OTEX", e.optDouble("legal_hol_otex_hours", 0), e.optDouble("legal_hol_otex", 0));
        addMoneyHours(s, "LEGAL HOL ND", e.optDouble("legal_hol_nd_hours", 0), e.optDouble("legal_hol_nd", 0));
        addMoneyHours(s, "SPL HOL OT", e.optDouble("spl_hol_ot_hours", 0), e.optDouble("spl_hol_ot", 0));
        addMoneyHours(s, "SPL HOL OTEX", e.optDouble("spl_hol_otex_hours", 0), e.optDouble("spl_hol_otex", 0));
        addMoneyHours(s, "SPL HOL ND", e.optDouble("spl_hol_nd_hours", 0), e.optDouble("spl_hol_nd", 0));
        addMoneyHours(s, "LHOL RD", e.optDouble("lhol_rd_hours", 0), e.optDouble("lhol_rd", 0));
        addMoneyHours(s, "LHOL RD OTEX", e.optDouble("lhol_rd_otex_hours", 0), e.optDouble("lhol_rd_otex", 0));
        addMoneyHours(s, "SHOL RD OT", e.optDouble("shol_rd_ot_hours", 0), e.optDouble("shol_rd_ot", 0));
        addMoneyHours(s, "SHOL RD OTEX", e.optDouble("shol_rd_otex_hours", 0), e.optDouble("shol_rd_otex", 0));

        s.append("\n");

        addMoneyHours(s, "SL USED", e.optDouble("sl_used_hours", 0), e.optDouble("sl_used", 0));
        addMoneyHours(s, "VL USED", e.optDouble("vl_used_hours", 0), e.optDouble("vl_used", 0));
        addValue(s, "SL BALANCE", e.optDouble("sl_balance", 0));
        addValue(s, "VL BALANCE", e.optDouble("vl_balance", 0));

        return s.toString().trim();
    }

    /**
     * Pads the label to 14 characters and the hours to 5. For example, REG PAY with 80 hours and
     * 12000 gives the padded label, "   80 HRS", then "₱ 12,000.00". That amount has nine
     * characters, so it overflows the width of 8 and simply widens the line.
     */
    private void addMoneyHours(StringBuilder s, String label, double hours, double amount) {
        s.append(
                String.format(
                        "%-14s %5s HRS       ₱ %8s\n",
                        label,
                        number(hours),
                        money(amount)
                )
        );
    }

    private void addMinusHours(StringBuilder s, String label, double hours, double amount) {
        // Only a positive amount gets the minus sign. A zero or negative amount prints as ₱ 0.00
        // while the hours still show as sent, e.g. an amount of -50 prints 0.00.
        if (amount > 0) {
            s.append(
                    String.format(
                            "%-14s %5s HRS      -₱ %8s\n",
                            label,
                            number(hours),
                            money(amount)
                    )
            );
        } else {
            s.append(
                    String.format(
                            "%-14s %5s HRS       ₱ %8s\n",
                            label,
                            number(hours),
                            money(0)
                    )
            );
        }
    }

    private void addValueHours(StringBuilder s, String label, double hours) {
        s.append(
                String.format(
                        "%-14s %5s HRS\n",
                        label,
                        number(hours)
                )
        );
    }
    /**
     * Writes one line per allowance object, skipping entries that are not objects, or a single
     * placeholder line when the array is missing or empty. The name falls back to allowance_code,
     * then to INCENTIVE.
     */
    private String buildAllowances(JSONObject json, JSONObject adjustments) {
        StringBuilder s = new StringBuilder();

        JSONArray allowances = json.optJSONArray("allowances");

        if (allowances == null || allowances.length() == 0) {
            s.append("NO ACTIVE INCENTIVE     ₱ 0.00");
        } else {
            for (int i = 0; i < allowances.length(); i++) {
                JSONObject item = allowances.optJSONObject(i);

                if (item == null) {
                    continue;
                }

                String label = item.optString(
                        "allowance_name",
                        item.optString("allowance_code", "INCENTIVE")
                );

                addAllowanceMoney(
                        s,
                        label,
                        item.optDouble("amount", 0)
                );
            }
        }

        s.append("\n");

        // TOTAL is taken from the adjustments object as sent, not summed from the lines above, so
        // it shows whatever the server computed.
        addAllowanceMoney(
                s,
                "TOTAL",
                adjustments.optDouble("allowance", 0)
        );

        return s.toString().trim();
    }

    private void addAllowanceMoney(StringBuilder s, String label, double amount) {
        // Null becomes empty and outer spaces are removed, so the 14-character padding lines the
        // amounts up.
        String cleanLabel = label == null
                ? ""
                : label.trim();

        s.append(
                String.format(
                        "%-14s ₱ %8s\n",
                        cleanLabel,
                        money(amount)
                )
        );
    }
    /**
     * Always lists the four statutory rows, then loans, cash advances and other deductions, each
     * with a placeholder when its array is missing or empty.
     */
    private String buildDeductions(JSONObject json, JSONObject d) {
        StringBuilder s = new StringBuilder();

        addMoney(s, "SSS", d.optDouble("sss", 0));
        addMoney(s, "PHILHEALTH", d.optDouble("philhealth", 0));
        addMoney(s, "PAG-IBIG", d.optDouble("pagibig", 0));
        addMoney(s, "WITHHOLDING TAX", d.optDouble("withholding_tax", 0));

        JSONArray loans = json.optJSONArray("loan_items");

        if (loans == null || loans.length() == 0) {
            addMoney(s, "LOAN DEDUCTION", 0);
        } else {
            double loanBalance = 0;

            for (int i = 0; i < loans.length(); i++) {
                JSONObject item = loans.optJSONObject(i);

                if (item == null) {
                    continue;
                }

                addMoney(
                        s,
                        item.optString("loan_name", item.optString("loan_code", "LOAN")),
                        item.optDouble("amount", 0)
                );

                // The balance row sums balance_after across the items, e.g. loans left at 5,000
                // and 2,500 print LOAN BALANCE 7,500.00. Skipped entries that are not objects add
                // nothing, so an array holding only such entries prints just a 0.00 balance.
                loanBalance += item.optDouble("balance_after", 0);
            }

            addMoney(s, "LOAN BALANCE", loanBalance);
        }

        JSONArray cashAdvances = json.optJSONArray("cash_advance_items");

        if (cashAdvances == null || cashAdvances.length() == 0) {
            // Cash advances get no balance row, only their amounts, with the reason text as the
            // label.
            s.append("NO CASH ADVANCE     ₱ 0.00\n");
        } else {
            for (int i = 0; i < cashAdvances.length(); i++) {
                JSONObject item = cashAdvances.optJSONObject(i);

                if (item == null) {
                    continue;
                }

                addMoney(
                        s,
                        item.optString("reason", "CASH ADVANCE"),
                        item.optDouble("amount", 0)
                );
            }
        }

        JSONArray otherDeductions = json.optJSONArray("other_deduction_items");

        if (otherDeductions == null || otherDeductions.length() == 0) {
            // This placeholder has no newline because it can be the last line; the final trim
            // removes the trailing newline left by the other path.
            s.append("NO OTHER DEDUCTION     ₱ 0.00");
        } else {
            double otherBalance = 0;

            for (int i = 0; i < otherDeductions.length(); i++) {
                JSONObject item = otherDeductions.optJSONObject(i);

                if (item == null) {
                    continue;
                }

                addMoney(
                        s,
                        item.optString("deduction_name", item.optString("deduction_code", "DEDUCTION")),
                        item.optDouble("amount", 0)
                );

                otherBalance += item.optDouble("balance_after", 0);
            }

            addMoney(s, "DEDUCTION BALANCE", otherBalance);
        }

        return s.toString().trim();
    }

    /**
     * The totals are taken from payroll as sent, not recomputed from the sections, so they need
     * not match the listed lines.
     */
    private String buildSummary(JSONObject p) {
        StringBuilder s = new StringBuilder();

        addMoney(s, "GROSS EARNINGS", p.optDouble("gross_pay", 0));
        addMoney(s, "TOTAL DEDUCTION", p.optDouble("total_deductions", 0));
        addMoney(s, "NET PAY", p.optDouble("net_pay", 0));

        return s.toString().trim();
    }

    // ---------------------------------------------------------------------
    // APP DISPLAY HELPERS
    // ---------------------------------------------------------------------
    private void addMoney(StringBuilder s, String label, double amount) {
        // Uses an 18-character label column, wider than the 14 used by the hours and allowance
        // rows, so a label such as WITHHOLDING TAX (15 characters) still fits.
        s.append(String.format("%-18s ₱ %8s\n", label, money(amount)));
    }

    private void addMinus(StringBuilder s, String label, double amount) {
        s.append(label).append("     ");

        if (amount > 0) {
            s.append("- ₱ ").append(money(amount));
        } else {
            s.append("₱ 0.00");
        }

        s.append("\n");
    }

    /**
     * Used for the leave balances; it adds no padding, so these rows do not line up with the
     * formatted columns.
     */
    private void addValue(StringBuilder s, String label, double value) {
        s.append(label)
                .append("     ")
                .append(number(value))
                .append("\n");
    }

    private String money(double amount) {
        // Two decimals with grouping, e.g. 1234.5 becomes 1,234.50. No locale is passed, so the
        // separators follow the device's default locale.
        return String.format("%,.2f", amount);
    }

    private String number(double value) {
        // Whole values print without decimals, e.g. 8.0 gives 8 and 7.5 gives 7.50. NaN fails this
        // comparison and goes to the decimal format.
        if (value == (long) value) {
            return String.format("%d", (long) value);
        }

        return String.format("%,.2f", value);
    }

    @Override
    protected void onDestroy() {
        // Cancelling makes any late callback see isCanceled and return.
        if (payslipDetailCall != null) {
            payslipDetailCall.cancel();
        }

        // Recycling frees the pixel memory, and nulling the field makes the readiness checks see
        // no image rather than a recycled bitmap.
        if (generatedPayslipBitmap != null && !generatedPayslipBitmap.isRecycled()) {
            generatedPayslipBitmap.recycle();
            generatedPayslipBitmap = null;
        }

        super.onDestroy();
    }
}
