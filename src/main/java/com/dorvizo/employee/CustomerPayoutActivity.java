/*
 * Shows a customer's payout earnings and wallet balance and lets them move part of the payout into
 * the wallet. onCreate reads a stored login token, builds the API client, binds the views and
 * starts loadPayout. loadPayout fetches the dashboard, fills the two totals and the history list,
 * and caches the payout figure. confirmTransfer checks the entered amount against that cached
 * figure and asks for confirmation before transferPayout posts it. On success, transferPayout
 * reloads the dashboard. Each request is held in a field so a newer request or onDestroy can
 * cancel it, and canHandle drops callbacks from cancelled calls or a closing screen.
 */
package com.dorvizo.employee;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CustomerPayoutActivity extends AppCompatActivity {

    /**
     * Sent as "Bearer " + token on both requests; stays empty when neither preference key is
     * stored, and loadPayout then stops early.
     */
    private String token = "";

    private MobileApi mobileApi;

    private Button btnBack;
    private Button btnTransfer;

    private EditText etAmount;

    private TextView txtAvailablePayout;
    private TextView txtWalletBalance;
    private TextView txtEmptyHistory;
    private TextView txtStatus;

    private LinearLayout payoutHistoryWrap;

    /**
     * Latest dashboard request; kept so a reload or onDestroy can cancel it and so canHandle can
     * ignore its late callbacks.
     */
    private Call<ResponseBody> payoutCall;
    /**
     * Latest transfer request, held for the same cancel-and-ignore handling as payoutCall.
     */
    private Call<ResponseBody> transferCall;

    /**
     * Cached from the last successful dashboard load and used by confirmTransfer as the upper
     * limit. It stays 0 until that load finishes, so before then every positive amount is rejected
     * as exceeding the payout.
     */
    private double availablePayout = 0.0;
    private double walletBalance = 0.0;

    /**
     * Groups thousands and forces two decimals, e.g. 1234.5 becomes "1,234.50"; every peso amount
     * shown on this screen goes through it.
     */
    private final DecimalFormat moneyFormat =
            new DecimalFormat("#,##0.00");

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_customer_payout);

        SharedPreferences prefs =
                getSharedPreferences("employee_app", MODE_PRIVATE);

        // Prefers "customer_token" and falls back to the generic "token" key, then to an empty
        // string.
        token = prefs.getString(
                "customer_token",
                prefs.getString("token", "")
        );

        mobileApi =
                ApiClient.getClient()
                        .create(MobileApi.class);

        // Views must be bound before setupClicks and loadPayout, because both use these fields.
        bindViews();

        setupClicks();

        loadPayout();
    }

    private void bindViews() {

        btnBack =
                findViewById(R.id.btnBack);

        btnTransfer =
                findViewById(R.id.btnTransfer);

        etAmount =
                findViewById(R.id.etAmount);

        txtAvailablePayout =
                findViewById(R.id.txtAvailablePayout);

        txtWalletBalance =
                findViewById(R.id.txtWalletBalance);

        txtEmptyHistory =
                findViewById(R.id.txtEmptyHistory);

        txtStatus =
                findViewById(R.id.txtStatus);

        payoutHistoryWrap =
                findViewById(R.id.payoutHistoryWrap);
    }

    private void setupClicks() {

        btnBack.setOnClickListener(
                v -> finish()
        );

        btnTransfer.setOnClickListener(
                v -> confirmTransfer()
        );
    }

    /**
     * Fetches the dashboard and, on success, updates availablePayout, walletBalance, both total
     * labels and the history list. A successful load leaves txtStatus alone, so a transfer message
     * stays visible after the reload that transferPayout starts.
     */
    private void loadPayout() {

        // A blank or whitespace-only token would only produce an unauthorized request, so the call
        // is skipped and an error is shown.
        if (
                token.trim()
                        .isEmpty()
        ) {

            showStatus(
                    "Login token is missing.",
                    false
            );

            return;
        }

        // Cancelling the previous request means only the newest response updates the screen. The
        // cancelled call's callback is dropped by canHandle.
        if (payoutCall != null) {

            payoutCall.cancel();
        }

        payoutCall =
                mobileApi
                        .getCustomerPayoutDashboard(
                                "Bearer " + token
                        );

        payoutCall.enqueue(
                new Callback<ResponseBody>() {

                    @Override
                    public void onResponse(
                            Call<ResponseBody> call,
                            Response<ResponseBody> response
                    ) {

                        // Ignores callbacks for a cancelled call or an activity that is finishing
                        // or destroyed, so views are not touched after teardown.
                        if (
                                !canHandle(call)
                        ) {

                            return;
                        }

                        try {

                            // getResponseText also returns the error body of non-2xx replies, so a
                            // server's JSON failure message is parsed and shown the same way as a
                            // success reply.
                            JSONObject json =
                                    new JSONObject(
                                            getResponseText(
                                                    response
                                            )
                                    );

                            // A missing "success" key counts as failure. This also covers the
                            // fallback JSON that getResponseText returns when no body exists.
                            if (
                                    !json.optBoolean(
                                            "success",
                                            false
                                    )
                            ) {

                                showStatus(
                                        json.optString(
                                                "message",
                                                "Load failed."
                                        ),
                                        false
                                );

                                return;
                            }

                            JSONObject wallet =
                                    json.optJSONObject(
                                            "wallet"
                                    );

                            // A missing "wallet" object, or a missing or non-numeric field inside
                            // it, yields 0.
                            availablePayout =
                                    wallet != null
                                            ? wallet.optDouble(
                                            "payout_earnings",
                                            0
                                    )
                                            : 0;

                            walletBalance =
                                    wallet != null
                                            ? wallet.optDouble(
                                            "balance",
                                            0
                                    )
                                            : 0;

                            txtAvailablePayout.setText(
                                    "₱" +
                                            moneyFormat.format(
                                                    availablePayout
                                            )
                            );

                            txtWalletBalance.setText(
                                    "₱" +
                                            moneyFormat.format(
                                                    walletBalance
                                            )
                            );

                            renderHistory(
                                    json.optJSONArray(
                                            "topups"
                                    )
                            );

                        } catch (
                                Exception e
                        ) {

                            // Catches malformed JSON and IOExceptions from reading the body. Any
                            // values already assigned before the error stay in place.
                            showStatus(
                                    "Invalid payout response.",
                                    false
                            );
                        }
                    }

                    @Override
                    public void onFailure(
                            Call<ResponseBody> call,
                            Throwable throwable
                    ) {

                        // Retrofit also reports cancelled calls through onFailure, so this check
                        // keeps a replaced or torn-down request from showing a connection error.
                        if (
                                !canHandle(call)
                        ) {

                            return;
                        }

                        showStatus(
                                "Unable to connect to server.",
                                false
                        );
                    }
                }
        );
    }

    // Shows at most 10 payout-related entries from the top-up history.
    private void renderHistory(
            JSONArray rows
    ) {

        // Clearing first stops repeated loads, such as the one after each transfer, from appending
        // duplicate rows.
        payoutHistoryWrap.removeAllViews();

        if (
                rows == null ||
                        rows.length() == 0
        ) {

            // For a null or empty array the method returns early after showing the empty label,
            // without reaching the visibility update at the end.
            txtEmptyHistory.setVisibility(
                    TextView.VISIBLE
            );

            return;
        }

        int added = 0;

        for (
                int i = 0;
                i < rows.length();
                i++
        ) {

            JSONObject row =
                    rows.optJSONObject(i);

            if (row == null) {

                continue;
            }

            // Lower-casing makes the filter below case-insensitive, e.g. "Payroll" matches
            // "payroll". A missing key gives "", which is then skipped.
            String type =
                    row.optString(
                                    "source_type",
                                    ""
                            )
                            .toLowerCase(
                                    Locale.US
                            );

            // Only these three source types are listed. Every other top-up entry is skipped and
            // does not count toward the row limit.
            if (
                    !"payout_transfer".equals(
                            type
                    ) &&
                            !"payroll".equals(
                                    type
                            ) &&
                            !"commission".equals(
                                    type
                            )
            ) {

                continue;
            }

            // Inflating with attachToRoot false keeps the parent's layout params on the row, and
            // the row is added explicitly further down.
            View view =
                    getLayoutInflater()
                            .inflate(
                                    R.layout
                                            .row_customer_payout,
                                    payoutHistoryWrap,
                                    false
                            );

            TextView txtType =
                    view.findViewById(
                            R.id.txtType
                    );

            TextView txtDate =
                    view.findViewById(
                            R.id.txtDate
                    );

            TextView txtAmount =
                    view.findViewById(
                            R.id.txtAmount
                    );

            TextView txtStatusRow =
                    view.findViewById(
                            R.id.txtStatusRow
                    );

            // Shows the lower-cased type with underscores turned into spaces and upper-cased, e.g.
            // "payout_transfer" becomes "PAYOUT TRANSFER".
            txtType.setText(
                    type
                            .replace(
                                    "_",
                                    " "
                            )
                            .toUpperCase(
                                    Locale.US
                            )
            );

            // Falls back from "redeemed_at" (missing or JSON null) to "transaction_date" to "-".
            txtDate.setText(
                    row.optString(
                            row.isNull("redeemed_at") ? "transaction_date" : "redeemed_at",
                            row.optString(
                                    "transaction_date",
                                    "-"
                            )
                    )
            );

            // Uses "total_amount" when it is present and numeric, otherwise "amount", otherwise 0,
            // e.g. a row with only amount 250 shows "₱250.00".
            txtAmount.setText(
                    "₱" +
                            moneyFormat.format(
                                    row.optDouble(
                                            "total_amount",
                                            row.optDouble(
                                                    "amount",
                                                    0
                                            )
                                    )
                            )
            );

            // A row without a "status" value is shown as "Completed".
            txtStatusRow.setText(
                    row.optString(
                            "status",
                            "Completed"
                    )
            );

            payoutHistoryWrap.addView(
                    view
            );

            // Only rows that were actually added are counted, so the limit of 10 applies to
            // matching entries and not to array positions scanned.
            added++;

            if (
                    added >= 10
            ) {

                break;
            }
        }

        // The empty label still appears when the array had entries but none of them matched the
        // three accepted types.
        txtEmptyHistory.setVisibility(
                added == 0
                        ? TextView.VISIBLE
                        : TextView.GONE
        );
    }

    /**
     * Checks the typed amount and only then opens a confirmation dialog. The transfer itself
     * starts only from the dialog's positive button.
     */
    private void confirmTransfer() {

        String amountText =
                etAmount.getText()
                        .toString()
                        .trim();

        if (
                amountText.isEmpty()
        ) {

            etAmount.setError(
                    "Required"
            );

            return;
        }

        double amount;

        try {

            // Commas are removed so grouped input parses, e.g. "1,250.50" becomes 1250.5; any
            // other non-numeric text falls into the catch below.
            amount =
                    Double.parseDouble(
                            amountText.replace(
                                    ",",
                                    ""
                            )
                    );

        } catch (
                Exception e
        ) {

            etAmount.setError(
                    "Invalid amount"
            );

            return;
        }

        if (
                amount <= 0
        ) {

            etAmount.setError(
                    "Invalid amount"
            );

            return;
        }

        // Compared against the cached payout from the last load, e.g. with 500.00 available an
        // entry of 600 is rejected here and never reaches the server.
        if (
                amount > availablePayout
        ) {

            etAmount.setError(
                    "Amount exceeds payout"
            );

            return;
        }

        new AlertDialog.Builder(
                this
        )
                .setTitle(
                        "Confirm Transfer"
                )
                .setMessage(
                        "Transfer ₱" +
                                moneyFormat.format(
                                        amount
                                ) +
                                " to wallet balance?"
                )
                .setPositiveButton(
                        "Transfer",
                        (
                                dialog,
                                which
                        ) -> transferPayout(
                                amount
                        )
                )
                .setNegativeButton(
                        "Cancel",
                        null
                )
                .show();
    }

    /**
     * Disables the button, posts {"amount": amount} and, on success, clears the input and reloads
     * the dashboard so the totals and history show the new balances.
     */
    private void transferPayout(
            double amount
    ) {

        // Disabling the button before the request is sent blocks a second tap from starting
        // another transfer while this one is pending.
        setTransferring(true);

        Map<String, Object> body =
                new HashMap<>();

        body.put(
                "amount",
                amount
        );

        // Any earlier transfer request still held is cancelled so only this one's callback is
        // handled.
        if (transferCall != null) {

            transferCall.cancel();
        }

        transferCall =
                mobileApi
                        .transferCustomerPayout(
                                "Bearer " +
                                        token,
                                body
                        );

        transferCall.enqueue(
                new Callback<ResponseBody>() {

                    @Override
                    public void onResponse(
                            Call<ResponseBody> call,
                            Response<ResponseBody> response
                    ) {

                        if (
                                !canHandle(call)
                        ) {

                            return;
                        }

                        // The button is re-enabled before parsing, so it becomes usable again on
                        // every handled path, including the parse-error catch.
                        setTransferring(
                                false
                        );

                        try {

                            JSONObject json =
                                    new JSONObject(
                                            getResponseText(
                                                    response
                                            )
                                    );

                            if (
                                    json.optBoolean(
                                            "success",
                                            false
                                    )
                            ) {

                                showStatus(
                                        json.optString(
                                                "message",
                                                "Payout transferred successfully."
                                        ),
                                        true
                                );

                                Toast.makeText(
                                        CustomerPayoutActivity
                                                .this,
                                        "Payout transferred",
                                        Toast.LENGTH_LONG
                                ).show();

                                etAmount.setText(
                                        ""
                                );

                                // Reloading fetches fresh totals from the server rather than
                                // subtracting the amount locally. It also raises the cached
                                // availablePayout limit used by later checks.
                                loadPayout();

                                return;
                            }

                            // Reached when the server reports success false or gives no success
                            // flag; its message is shown if present.
                            showStatus(
                                    json.optString(
                                            "message",
                                            "Transfer failed."
                                    ),
                                    false
                            );

                        } catch (
                                Exception e
                        ) {

                            showStatus(
                                    "Invalid transfer response.",
                                    false
                            );
                        }
                    }

                    @Override
                    public void onFailure(
                            Call<ResponseBody> call,
                            Throwable throwable
                    ) {

                        if (
                                !canHandle(call)
                        ) {

                            return;
                        }

                        // A cancelled or torn-down call returns above without this reset. Only a
                        // real network failure re-enables the button.
                        setTransferring(
                                false
                        );

                        showStatus(
                                "Unable to transfer payout.",
                                false
                        );
                    }
                }
        );
    }

    /**
     * With true, the button is disabled and relabelled and an in-progress status is shown in its
     * own fixed color. With false, only the button is restored, and the status text is left for
     * the next showStatus call to replace.
     */
    private void setTransferring(
            boolean transferring
    ) {

        btnTransfer.setEnabled(
                !transferring
        );

        btnTransfer.setText(
                transferring
                        ? "Processing..."
                        : "Transfer to Wallet"
        );

        if (
                transferring
        ) {

            txtStatus.setVisibility(
                    TextView.VISIBLE
            );

            txtStatus.setText(
                    "Processing transfer..."
            );

            txtStatus.setTextColor(
                    0xff2563eb
            );
        }
    }

    /**
     * Makes the status line visible and colors it by outcome, with one fixed color for success and
     * another for failure.
     */
    private void showStatus(
            String message,
            boolean success
    ) {

        txtStatus.setVisibility(
                TextView.VISIBLE
        );

        txtStatus.setText(
                message
        );

        txtStatus.setTextColor(
                success
                        ? 0xff00a651
                        : 0xffdc2626
        );
    }

    /**
     * Returns the raw body text for the caller to parse as JSON. The success body is used for a
     * 2xx reply, the error body otherwise, and a built-in failure JSON when neither exists.
     * Reading a body with string() consumes it, so each response can be read through here only
     * once.
     */
    private String getResponseText(
            Response<ResponseBody> response
    ) throws
            IOException {

        if (
                response.isSuccessful() &&
                        response.body() != null
        ) {

            return response.body()
                    .string();
        }

        if (
                response.errorBody() != null
        ) {

            return response.errorBody()
                    .string();
        }

        return "{\"success\":false,\"message\":\"Empty server response\"}";
    }

    private boolean canHandle(
            Call<ResponseBody> call
    ) {

        // Both enqueue callbacks check this first, so no UI work runs for cancelled calls or once
        // the activity is finishing or destroyed.
        return call != null &&
                !call.isCanceled() &&
                !isFinishing() &&
                !isDestroyed();
    }

    @Override
    protected void onDestroy() {

        // Cancelling pending requests on destroy stops network work for a screen that is gone. Any
        // callbacks still delivered are dropped by canHandle.
        if (
                payoutCall != null &&
                        !payoutCall.isCanceled()
        ) {

            payoutCall.cancel();
        }

        if (
                transferCall != null &&
                        !transferCall.isCanceled()
        ) {

            transferCall.cancel();
        }

        super.onDestroy();
    }
}
