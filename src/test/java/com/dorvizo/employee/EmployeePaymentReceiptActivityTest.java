/*
 * Builds the receipt screen from an intent with every receipt extra set except remarks, and checks
 * how the values are formatted. It then taps share and checks the PNG share intent found inside
 * the started chooser.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EmployeePaymentReceiptActivityTest extends WalletScreenTest {

    @Test
    public void showsTheExtrasAndSharesTheCardWithASummary() {
        Intent intent = new Intent()
                .putExtra("receipt_title", "Money Sent").putExtra("transaction_type", "EMPLOYEE_TO_CUSTOMER")
                .putExtra("amount", 1250.5).putExtra("recipient_name", "Ana Garcia")
                .putExtra("recipient_employee_no", "CUST-0001").putExtra("reference_no", "OP-260310-0007")
                .putExtra("transaction_date", "March 10, 2026").putExtra("transaction_time", "09:15:00 AM")
                .putExtra("remaining_balance", 3749.5).putExtra("status", "success");
        EmployeePaymentReceiptActivity receipt = Robolectric.buildActivity(EmployeePaymentReceiptActivity.class, intent).setup().get();

        // 1250.5 shows as ₱1,250.50 with grouping and two decimals, and the underscores of
        // EMPLOYEE_TO_CUSTOMER become spaces. The missing remarks extra falls back to No remarks,
        // and the lowercase status is shown in uppercase.
        assertEquals("₱1,250.50", text(receipt, R.id.txtAmount));
        assertEquals("EMPLOYEE TO CUSTOMER", text(receipt, R.id.txtTransactionType));
        assertEquals("No remarks", text(receipt, R.id.txtRemarks));
        assertEquals("₱3,749.50", text(receipt, R.id.txtRemainingBalance));
        assertEquals("SUCCESS", text(receipt, R.id.txtStatus));

        receipt.findViewById(R.id.btnShareReceipt).performClick();
        Intent share = waitForStarted(receipt).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The share text must include the reference number on a Reference: line.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Reference: OP-260310-0007"));
    }
}
