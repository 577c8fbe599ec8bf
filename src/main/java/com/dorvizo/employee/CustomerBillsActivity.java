/*
 * Shows a customer's bills for a chosen month, year and status, fetched from the server and drawn
 * as cards. onCreate reads the saved token, builds the API client, binds views and fills the
 * spinners, giving each spinner a BillSpinnerListener that wraps loadBills; onResume also calls
 * loadBills. loadBills cancels any request still in flight before sending a new one. Its callback
 * uses canHandle to drop stale or late results, then parses the body or error body and either
 * renders cards or shows a message in the empty-state text. Card buttons open payment and
 * statement URLs, built on the API base URL, through ACTION_VIEW intents.
 */
package com.dorvizo.employee;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CustomerBillsActivity extends AppCompatActivity {

    /**
     * Stays empty until onCreate reads it; loadBills and onResume both refuse to fetch while it is
     * blank.
     */
    private String token = "";

    private MobileApi mobileApi;
    /**
     * Keeps the latest request so a newer load or onDestroy can cancel it, after which canHandle
     * discards its callbacks.
     */
    private Call<ResponseBody> billsCall;

    private Button btnBack;

    // Filters
    private Spinner spBillMonth;
    private Spinner spBillYear;
    private Spinner spBillStatus;

    // Bills
    private LinearLayout invoiceWrap;
    private TextView txtEmptyBills;

    /**
     * Always two decimals with grouping, e.g. 1234.5 becomes "1,234.50".
     */
    private final DecimalFormat money = new DecimalFormat("#,##0.00");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_bills);

        SharedPreferences sharedPreferences =
                getSharedPreferences("employee_app", MODE_PRIVATE);

        // Prefers customer_token, falls back to token, and ends with an empty string if neither is
        // saved.
        token = sharedPreferences.getString(
                "customer_token",
                sharedPreferences.getString("token", "")
        );

        mobileApi = ApiClient.getClient().create(MobileApi.class);

        // Views must be bound before initFilters, which sets adapters and listeners on the
        // spinners.
        bindViews();
        initFilters();

        btnBack.setOnClickListener(v -> finish());
    }

    private void bindViews() {
        btnBack = findViewById(R.id.btnBack);

        spBillMonth = findViewById(R.id.spBillMonth);
        spBillYear = findViewById(R.id.spBillYear);
        spBillStatus = findViewById(R.id.spBillStatus);

        invoiceWrap = findViewById(R.id.invoiceWrap);
        txtEmptyBills = findViewById(R.id.txtEmptyBills);
    }

    private void initFilters() {
        String[] months = {
                "Jan", "Feb", "Mar", "Apr", "May", "Jun",
                "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
        };

        String[] years = {"2025", "2026", "2027", "2028"};
        String[] statuses = {"ALL", "UNPAID", "PAID", "OVERDUE"};

        spBillMonth.setAdapter(new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                months
        ));

        spBillYear.setAdapter(new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                years
        ));

        spBillStatus.setAdapter(new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                statuses
        ));

        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so it matches the index in the months array directly, e.g.
        // March is 2.
        spBillMonth.setSelection(calendar.get(Calendar.MONTH));

        String currentYear = String.valueOf(calendar.get(Calendar.YEAR));

        // If the current year is not in the list, the year spinner keeps its default first entry.
        for (int i = 0; i < years.length; i++) {
            if (currentYear.equals(years[i])) {
                spBillYear.setSelection(i);
                break;
            }
        }

        spBillMonth.setOnItemSelectedListener(new BillSpinnerListener(this::loadBills));
        spBillYear.setOnItemSelectedListener(new BillSpinnerListener(this::loadBills));
        spBillStatus.setOnItemSelectedListener(new BillSpinnerListener(this::loadBills));
    }

    private void loadBills() {
        // A blank token shows a message in place of the list instead of sending an unauthenticated
        // request.
        if (token.trim().isEmpty()) {
            showBillsError("Login token is missing.");
            return;
        }

        // Converts the zero-based position to a 1-12 month, e.g. "Mar" at position 2 is sent as 3.
        int month = spBillMonth.getSelectedItemPosition() + 1;
        String year = selected(spBillYear);
        // The status is sent as the displayed text, so "ALL" goes to the server as is.
        String status = selected(spBillStatus);

        // Cancelling the previous request means only the newest filter choice can render.
        cancelCall(billsCall);

        billsCall = mobileApi.getCustomerBills(bearerToken(), month, year, status);

        billsCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!canHandle(call)) return;

                try {
                    // An error body that is not JSON makes this throw, which lands in the catch
                    // and shows the generic message.
                    JSONObject root = new JSONObject(getResponseText(response));

                    // A missing success flag counts as success; only an explicit false shows the
                    // server's message.
                    if (!root.optBoolean("success", true)) {
                        showBillsError(root.optString("message", "Unable to load bills."));
                        return;
                    }

                    JSONArray bills = root.optJSONArray("bills");
                    // A missing bills array is treated as empty, which shows "No bills found."
                    renderBills(bills != null ? bills : new JSONArray());

                } catch (Exception e) {
                    showBillsError("Unable to load bills.");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!canHandle(call)) return;
                showBillsError("Unable to connect to server.");
            }
        });
    }

    private void renderBills(JSONArray bills) {
        // Old cards are cleared first so repeated loads do not stack results.
        invoiceWrap.removeAllViews();

        if (bills.length() == 0) {
            txtEmptyBills.setVisibility(View.VISIBLE);
            txtEmptyBills.setText("No bills found.");
            return;
        }

        txtEmptyBills.setVisibility(View.GONE);

        for (int i = 0; i < bills.length(); i++) {
            JSONObject item = bills.optJSONObject(i);
            // Entries that are not JSON objects are skipped silently.
            if (item == null) continue;

            View card = getLayoutInflater().inflate(
                    R.layout.row_customer_bill,
                    invoiceWrap,
                    false
            );

            // Missing status defaults to unpaid; trimming and lowercasing let "PAID" or " Paid "
            // count as paid.
            String status = item.optString("status", "unpaid").trim().toLowerCase();
            boolean paid = "paid".equals(status);

            TextView txtStatusBadge = card.findViewById(R.id.txtStatus);
            TextView txtInvoiceNo = card.findViewById(R.id.txtInvoiceNo);
            TextView txtPeriod = card.findViewById(R.id.txtPeriod);
            TextView txtDueDate = card.findViewById(R.id.txtDue);
            TextView txtAmountDue = card.findViewById(R.id.txtAmount);
            TextView btnPayNow = card.findViewById(R.id.btnPay);

            // Other statuses are shown uppercased with underscores as spaces, e.g. "past_due"
            // becomes "PAST DUE".
            txtStatusBadge.setText(paid
                    ? "PAID"
                    : status.replace("_", " ").toUpperCase());

            txtStatusBadge.setBackgroundResource(paid
                    ? R.drawable.bg_customer_green_pill
                    : R.drawable.bg_customer_yellow_pill);

            txtStatusBadge.setTextColor(Color.parseColor(paid ? "#00A651" : "#9A6B00"));

            txtInvoiceNo.setText(item.optString("invoice_no", "-"));

            String periodStart = item.optString("billing_period_start", "-");
            String periodEnd = item.optString("billing_period_end", "-");

            txtPeriod.setText(periodStart + "  -  " + periodEnd);
            txtDueDate.setText("Due " + item.optString("due_date", "-"));

            // A missing or non-numeric amount shows as ₱0.00.
            double amount = item.optDouble("amount_total", 0);
            txtAmountDue.setText("₱" + money.format(amount));

            if (paid) {
                btnPayNow.setText("Paid");
                btnPayNow.setBackgroundResource(R.drawable.bg_customer_green_pill);
                btnPayNow.setTextColor(Color.parseColor("#00A651"));
                btnPayNow.setOnClickListener(null);
            } else {
                // A missing id becomes 0, which openPaymentMethods rejects with a toast.
                int invoiceId = item.optInt("invoice_id", 0);
                btnPayNow.setOnClickListener(v -> openPaymentMethods(invoiceId));
            }

            // Read once per card so each button's lambda opens that card's own statement.
            String pdfPath = item.optString("invoice_pdf_path", "");

            card.findViewById(R.id.btnViewSoa).setOnClickListener(v ->
                    openSoa(pdfPath, false)
            );

            card.findViewById(R.id.btnDownload).setOnClickListener(v ->
                    openSoa(pdfPath, true)
            );

            invoiceWrap.addView(card);
        }
    }

    private void openPaymentMethods(int invoiceId) {
        if (invoiceId <= 0) {
            Toast.makeText(this, "Invoice ID is missing.", Toast.LENGTH_SHORT).show();
            return;
        }

        // For invoice 42 this is the base URL followed by "customer/payment-methods/42".
        String url = ApiClient.getBaseUrl()
                + "customer/payment-methods/"
                + invoiceId;

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.putExtra("url", url);
        startActivity(intent);
    }

    private void openSoa(String pdfPath, boolean download) {
        // The literal text "null" counts as missing, as well as blank paths.
        if (pdfPath == null || pdfPath.trim().isEmpty() || "null".equalsIgnoreCase(pdfPath.trim())) {
            Toast.makeText(this, "SOA not available", Toast.LENGTH_SHORT).show();
            return;
        }

        // Keeps only the last path segment, e.g. "files/soa/inv_7.pdf" gives "inv_7.pdf"; a path
        // without a slash is used whole.
        String filename = pdfPath.substring(pdfPath.lastIndexOf('/') + 1);
        String endpoint = download ? "soa/download/" : "soa/view/";

        String url = ApiClient.getBaseUrl() + endpoint + filename;

        // Catches the case where no installed app can handle the view intent.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Unable to open SOA", Toast.LENGTH_SHORT).show();
        }
    }

    private void showBillsError(String message) {
        // Errors replace the cards and reuse the empty-state text to show the message.
        invoiceWrap.removeAllViews();
        txtEmptyBills.setVisibility(View.VISIBLE);
        txtEmptyBills.setText(message);
    }

    private String selected(Spinner spinner) {
        return spinner.getSelectedItem() == null
                ? ""
                : spinner.getSelectedItem().toString();
    }

    private String bearerToken() {
        return "Bearer " + token;
    }

    private String getResponseText(Response<ResponseBody> response) throws IOException {
        // The body stream can only be read once, so this is its single read.
        if (response.isSuccessful() && response.body() != null) {
            return response.body().string();
        }

        if (response.errorBody() != null) {
            return response.errorBody().string();
        }

        // Fallback JSON makes the parser report failure with a readable message instead of
        // throwing.
        return "{\"success\":false,\"message\":\"Empty server response\"}";
    }

    // Ignores results of cancelled calls and results arriving after the screen closed.
    private boolean canHandle(Call<ResponseBody> call) {
        return call != null
                && !call.isCanceled()
                && !isFinishing()
                && !isDestroyed();
    }

    private void cancelCall(Call<ResponseBody> call) {
        // Cancelling twice is avoided; a null call means nothing was sent yet.
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume runs after onCreate too, so this also performs the first load when the screen
        // opens.
        if (mobileApi != null && !token.trim().isEmpty()) {
            loadBills();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling here keeps a late response from touching views of a destroyed screen.
        cancelCall(billsCall);
        super.onDestroy();
    }
}
