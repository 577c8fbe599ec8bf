/*
 * Shows a read-only receipt built from the launching intent's extras, using fixed defaults for
 * missing or blank values, and lets the user share it. Sharing waits for the receipt card to be
 * laid out and draws it into a bitmap. It then saves the image as a PNG in the app cache and
 * offers it through a FileProvider URI, with a text summary, in a share chooser. Done and back
 * both just close the screen.
 */
package com.dorvizo.employee;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;

public class EmployeePaymentReceiptActivity extends AppCompatActivity {

    private LinearLayout cardReceipt;

    private TextView txtReceiptTitle;
    private TextView txtAmount;
    private TextView txtRecipientName;
    private TextView txtRecipientNo;
    private TextView txtReferenceNo;
    private TextView txtTransactionDate;
    private TextView txtTransactionTime;
    private TextView txtTransactionType;
    private TextView txtRemarks;
    private TextView txtRemainingBalance;
    private TextView txtStatus;

    private TextView btnShareReceipt;
    private TextView btnDone;

    /**
     * Defaults used when the intent is null; readReceiptData otherwise replaces each one with its
     * extra or the same default.
     */
    private String receiptTitle = "Payment Successful";
    private String transactionType = "SEND_MONEY";
    private String recipientName = "Employee";
    private String recipientEmployeeNo = "";
    private String referenceNo = "-";
    private String transactionDate = "-";
    private String transactionTime = "-";
    private String remarks = "";
    private String status = "SUCCESS";

    /**
     * A missing amount or balance extra reads as 0 and shows as 0.00.
     */
    private double amount = 0;
    private double remainingBalance = 0;

    private final DecimalFormat moneyFormat = new DecimalFormat("#,##0.00");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_employee_payment_receipt);

        bindViews();
        readReceiptData();
        displayReceipt();
        setupClicks();
    }

    private void bindViews() {
        cardReceipt = findViewById(R.id.cardReceipt);

        txtReceiptTitle = findViewById(R.id.txtReceiptTitle);
        txtAmount = findViewById(R.id.txtAmount);
        txtRecipientName = findViewById(R.id.txtRecipientName);
        txtRecipientNo = findViewById(R.id.txtRecipientNo);
        txtReferenceNo = findViewById(R.id.txtReferenceNo);
        txtTransactionDate = findViewById(R.id.txtTransactionDate);
        txtTransactionTime = findViewById(R.id.txtTransactionTime);
        txtTransactionType = findViewById(R.id.txtTransactionType);
        txtRemarks = findViewById(R.id.txtRemarks);
        txtRemainingBalance = findViewById(R.id.txtRemainingBalance);
        txtStatus = findViewById(R.id.txtStatus);

        btnShareReceipt = findViewById(R.id.btnShareReceipt);
        btnDone = findViewById(R.id.btnDone);
    }

    /**
     * Each string extra is trimmed, and a null or blank one falls back to the default given beside
     * it. For the recipient number and remarks that default is empty, which displayReceipt handles
     * with its own text.
     */
    private void readReceiptData() {
        Intent intent = getIntent();

        if (intent == null) {
            return;
        }

        receiptTitle = safeText(intent.getStringExtra("receipt_title"), "Payment Successful");
        transactionType = safeText(intent.getStringExtra("transaction_type"), "SEND_MONEY");
        amount = intent.getDoubleExtra("amount", 0);
        recipientName = safeText(intent.getStringExtra("recipient_name"), "Employee");
        recipientEmployeeNo = safeText(intent.getStringExtra("recipient_employee_no"), "");
        referenceNo = safeText(intent.getStringExtra("reference_no"), "-");
        transactionDate = safeText(intent.getStringExtra("transaction_date"), "-");
        transactionTime = safeText(intent.getStringExtra("transaction_time"), "-");
        remainingBalance = intent.getDoubleExtra("remaining_balance", 0);
        remarks = safeText(intent.getStringExtra("remarks"), "");
        status = safeText(intent.getStringExtra("status"), "SUCCESS");
    }

    private void displayReceipt() {
        txtReceiptTitle.setText(receiptTitle);
        txtAmount.setText("₱" + moneyFormat.format(amount));
        txtRecipientName.setText(recipientName);
        // An empty recipient number is shown as "Wallet Account" instead.
        txtRecipientNo.setText(recipientEmployeeNo.isEmpty()
                ? "Wallet Account"
                : recipientEmployeeNo);

        txtReferenceNo.setText(referenceNo);
        txtTransactionDate.setText(transactionDate);
        txtTransactionTime.setText(transactionTime);
        txtTransactionType.setText(formatTransactionType(transactionType));
        txtRemainingBalance.setText("₱" + moneyFormat.format(remainingBalance));
        // Status is uppercased, e.g. "success" shows as "SUCCESS".
        txtStatus.setText(status.toUpperCase());

        // Blank remarks were already reduced to empty by safeText, so they show "No remarks".
        if (remarks.isEmpty()) {
            txtRemarks.setText("No remarks");
        } else {
            txtRemarks.setText(remarks);
        }
    }

    private void setupClicks() {
        btnDone.setOnClickListener(v -> finish());
        btnShareReceipt.setOnClickListener(v -> shareReceipt());
    }

    /**
     * Both buttons stay disabled until the finally block re-enables them, so a second tap cannot
     * start another share or close the screen while this one is prepared.
     */
    private void shareReceipt() {
        btnShareReceipt.setEnabled(false);
        btnDone.setEnabled(false);

        // Posting to the card runs the capture after pending layout, when the card's width and
        // height are known.
        cardReceipt.post(() -> {
            try {
                Bitmap receiptBitmap = captureView(cardReceipt);

                File cacheDir = new File(getCacheDir(), "receipt_share");

                if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                    throw new Exception("Unable to create receipt folder.");
                }

                // The file name is fixed, so each share overwrites the previous image.
                File receiptFile = new File(cacheDir, "octapay-payment-receipt.png");

                FileOutputStream fileOutputStream =
                        new FileOutputStream(receiptFile);

                receiptBitmap.compress(Bitmap.CompressFormat.PNG,
                        100,
                        fileOutputStream);

                fileOutputStream.flush();
                fileOutputStream.close();

                // The authority is the package name plus ".provider"; it must match a FileProvider
                // declared for the app, or getUriForFile throws and the error toast shows.
                Uri imageUri = FileProvider.getUriForFile(
                        this,
                        getPackageName() + ".provider",
                        receiptFile
                );

                // The text summary leaves out the employee number line when it is empty, while the
                // card shows "Wallet Account" there.
                String shareMessage =
                        "OCTAPAY Payment Receipt"
                                + "\n\nAmount: ₱"
                                + moneyFormat.format(amount)
                                + "\nTo: "
                                + recipientName
                                + (recipientEmployeeNo.isEmpty()
                                ? ""
                                : "\nEmployee No: " + recipientEmployeeNo)
                                + "\nReference: "
                                + referenceNo
                                + "\nTransaction Date: "
                                + transactionDate
                                + "\nTransaction Time: "
                                + transactionTime
                                + "\nStatus: "
                                + status.toUpperCase();

                Intent shareIntent =
                        new Intent(Intent.ACTION_SEND);

                shareIntent.setType("image/png");
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                // The read grant lets the receiving app open the cached image through the content
                // URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivity(
                        Intent.createChooser(shareIntent, "Share Payment Receipt")
                );

            } catch (Exception e) {
                // Any failure, including a card that is not yet laid out, shows the exception
                // message or "Unknown error".
                Toast.makeText(
                        this,
                        "Unable to share receipt: "
                                + (e.getMessage() == null
                                ? "Unknown error"
                                : e.getMessage()),
                        Toast.LENGTH_LONG
                ).show();

            } finally {
                // Runs on success and failure alike, so the buttons never stay disabled.
                btnShareReceipt.setEnabled(true);
                btnDone.setEnabled(true);
            }
        });
    }

    /**
     * Draws the view at its current size into a same-size ARGB bitmap. A zero or negative width or
     * height means it is not laid out yet, and the exception is reported by shareReceipt.
     */
    private Bitmap captureView(View view) throws Exception {
        int width = view.getWidth();
        int height = view.getHeight();

        if (width <= 0 || height <= 0) {
            throw new Exception("Receipt is not ready.");
        }

        Bitmap bitmap =
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    /**
     * Two known types get fixed labels, matched ignoring case. Any other type has its underscores
     * turned into spaces, e.g. "EMPLOYEE_TO_CUSTOMER" becomes "EMPLOYEE TO CUSTOMER".
     */
    private String formatTransactionType(String type) {
        if ("SCAN_TO_PAY".equalsIgnoreCase(type)) {
            return "Scan to Pay";
        }

        if ("SEND_MONEY".equalsIgnoreCase(type)) {
            return "Send Money";
        }

        return type.replace("_", " ").trim();
    }

    /**
     * Returns the trimmed value, or the fallback when the value is null or only whitespace.
     */
    private String safeText(String value, String fallback) {
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }

        return value.trim();
    }

    /**
     * When opened from the send screen, that screen has already finished, so back does not return
     * to the payment form.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
