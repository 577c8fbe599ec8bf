/*
 * Exercises the employee send-money screen for manual entry and for a recipient filled in from a
 * scanned QR. open builds the screen and waits for the balance, send types an amount and confirms
 * through the custom dialog, and toMaria prepares a manual send to EMP-0002. The tests check money
 * moving with a receipt, local and later refusals, a retry after timeout paying once, and back
 * being held off while sending.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class EmployeeSendMoneyActivityTest extends WalletScreenTest {

    private static EmployeeSendMoneyActivity open(Intent intent) {
        EmployeeSendMoneyActivity screen = Robolectric.buildActivity(EmployeeSendMoneyActivity.class, intent).setup().get();
        // Waiting for the currency sign means the wallet figure has arrived, so balance checks see
        // the real value.
        waitUntil("the balance", () -> text(screen, R.id.txtWalletBalance).startsWith("₱"));
        return screen;
    }

    private static void send(EmployeeSendMoneyActivity screen, String amount) {
        type(screen, R.id.etAmount, amount);
        screen.findViewById(R.id.btnSendMoney).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirmation is a plain Dialog with its own confirm button, so the button is found
        // by id.
        confirm.findViewById(R.id.btnDialogConfirm).performClick();
    }

    @Test
    public void manualSendMovesMoneyAndOpensReceipt() {
        loginEmployee("EMP-0001");
        EmployeeSendMoneyActivity screen = open(new Intent());
        assertEquals("₱5,000.00", text(screen, R.id.txtWalletBalance));
        type(screen, R.id.etAccountNumber, "EMP-0002");
        type(screen, R.id.etAccountName, "Maria Santos");
        type(screen, R.id.etRemarks, "Lunch");
        send(screen, "500");

        Intent receipt = waitForStarted(screen);
        assertEquals(EmployeePaymentReceiptActivity.class.getName(), receipt.getComponent().getClassName());
        assertEquals("SEND_MONEY", receipt.getStringExtra("transaction_type"));
        // 5,000 minus 500 leaves 4,500, and the recipient goes from 3,000 to 3,500.
        assertEquals(4500.0, receipt.getDoubleExtra("remaining_balance", 0), 0.001);
        assertTrue(receipt.getStringExtra("reference_no").startsWith("OP-"));
        assertEquals(4500.0, money("EMP-0001", "wallet_balance"), 0.001);
        assertEquals(3500.0, money("EMP-0002", "wallet_balance"), 0.001);
    }

    @Test
    public void scannedEmployeeIsPaidAsScanToPay() throws Exception {
        loginEmployee("EMP-0001");
        // The scanner's started intent is passed straight in, so the form is prefilled and the
        // button reads Pay Now.
        EmployeeSendMoneyActivity screen = open(waitForStarted(scanFromGallery("OCTAPAY|EMPLOYEE|V1|EMP-0003")));
        assertEquals("EMP-0003", text(screen, R.id.etAccountNumber));
        assertEquals("Pay Now", text(screen, R.id.btnSendMoney));
        send(screen, "1000");

        Intent receipt = waitForStarted(screen);
        assertEquals("SCAN_TO_PAY", receipt.getStringExtra("transaction_type"));
        assertEquals("Pedro Reyes", receipt.getStringExtra("recipient_name"));
        assertEquals(4000.0, money("EMP-0001", "wallet_balance"), 0.001);
        // The payer drops from 5,000 to 4,000, and EMP-0003 rises from 10,000 to 11,000.
        assertEquals(11000.0, money("EMP-0003", "wallet_balance"), 0.001);
    }

    @Test
    public void limitsBalanceAndRecipientAreChecked() {
        loginEmployee("EMP-0001");
        EmployeeSendMoneyActivity screen = open(new Intent());
        EditText amount = screen.findViewById(R.id.etAmount);
        type(screen, R.id.etAccountNumber, "EMP-0002");
        type(screen, R.id.etAccountName, "Maria Santos");

        // 0.50 is below the minimum and 10001 is above the maximum. Both set an error on the
        // amount field without sending.
        for (String[] tooMuchOrLittle : new String[][]{{"0.50", "Minimum amount is ₱1.00."}, {"10001", "Maximum amount is ₱10,000."}}) {
            type(screen, R.id.etAmount, tooMuchOrLittle[0]);
            screen.findViewById(R.id.btnSendMoney).performClick();
            assertEquals(tooMuchOrLittle[1], amount.getError().toString());
        }
        // 6000 passes the range check but exceeds the 5,000 balance, so the refusal appears in the
        // status line.
        type(screen, R.id.etAmount, "6000");
        screen.findViewById(R.id.btnSendMoney).performClick();
        assertEquals("Insufficient wallet balance.", text(screen, R.id.txtStatus));

        // An unknown number and the payer's own number pass the local checks and are refused only
        // after confirmation, so each waits for its message.
        String[][] refused = {{"EMP-0404", "Nobody", "Recipient employee not found."},
                {"EMP-0001", "Juan Dela Cruz", "You cannot send money to your own account."}};
        for (String[] recipient : refused) {
            type(screen, R.id.etAccountNumber, recipient[0]);
            type(screen, R.id.etAccountName, recipient[1]);
            send(screen, "100");
            waitUntil("the refusal", () -> text(screen, R.id.txtStatus).equals(recipient[2]));
        }
        // The balance staying at 5,000 proves none of the refused attempts moved money.
        assertEquals(5000.0, money("EMP-0001", "wallet_balance"), 0.001);
    }

    private static EmployeeSendMoneyActivity toMaria() {
        loginEmployee("EMP-0001");
        EmployeeSendMoneyActivity screen = open(new Intent());
        type(screen, R.id.etAccountNumber, "EMP-0002");
        type(screen, R.id.etAccountName, "Maria Santos");
        return screen;
    }

    @Test
    public void aSendRetriedAfterATimeoutIsSentOnce() {
        EmployeeSendMoneyActivity screen = toMaria();
        synchronized (server) { // the server holds the send past the app's read timeout
            send(screen, "500");
            waitUntil("the timeout", () -> text(screen, R.id.txtStatus).startsWith("Send money error"));
        }
        // Released, the held first send completes, and the retry goes out only after EMP-0002
        // shows 3,500.
        waitUntil("the first send", () -> money("EMP-0002", "wallet_balance") == 3500.0);
        send(screen, "500");
        assertEquals(EmployeePaymentReceiptActivity.class.getName(), waitForStarted(screen).getComponent().getClassName());
        // 4,500 rather than 4,000 shows the retry did not debit again.
        assertEquals(4500.0, money("EMP-0001", "wallet_balance"), 0.001);
    }

    @Test
    public void backWhileSendingWaitsForTheReceipt() {
        EmployeeSendMoneyActivity screen = toMaria();
        send(screen, "500");
        // Back during a send must not finish the screen, and the receipt still opens afterwards.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertEquals(EmployeePaymentReceiptActivity.class.getName(), waitForStarted(screen).getComponent().getClassName());
    }
}
