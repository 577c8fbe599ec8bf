/*
 * Drives the employee-pays-customer screen opened from a scanned customer QR. One test checks the
 * balance guard, then a confirmed payment with its receipt and server balances. Two more check
 * that a payment is made once, whether retried after a read timeout or confirmed twice. openForAna
 * opens the screen for CUST-0001 with 300 typed, and confirmation taps send and returns the dialog
 * that tap shows.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class EmployeePayCustomerActivityTest extends WalletScreenTest {

    @Test
    public void paysTheScannedCustomerIntoTheirWallet() throws Exception {
        loginEmployee("EMP-0002");
        // Scanning a customer QR from the gallery must route to this pay screen, and the started
        // intent is reused to build it.
        Intent scanned = waitForStarted(scanFromGallery("OCTAFIBER|CUSTOMER|V1|CUST-0001"));
        assertEquals(EmployeePayCustomerActivity.class.getName(), scanned.getComponent().getClassName());
        EmployeePayCustomerActivity screen = Robolectric.buildActivity(EmployeePayCustomerActivity.class, scanned).setup().get();
        waitUntil("the balance", () -> text(screen, R.id.txtWalletBalance).equals("₱3,000.00"));
        assertEquals("Ana Garcia", text(screen, R.id.etAccountName));

        // 3500 is above the 3,000.00 balance, so the screen shows the balance error in its status
        // line before any confirmation.
        type(screen, R.id.etAmount, "3500");
        screen.findViewById(R.id.btnSendMoney).performClick();
        assertEquals("Insufficient employee wallet balance.", text(screen, R.id.txtStatus));

        type(screen, R.id.etAmount, "300");
        screen.findViewById(R.id.btnSendMoney).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent receipt = waitForStarted(screen);
        assertEquals(EmployeePaymentReceiptActivity.class.getName(), receipt.getComponent().getClassName());
        assertEquals("EMPLOYEE_TO_CUSTOMER", receipt.getStringExtra("transaction_type"));
        assertEquals("CUST-0001", receipt.getStringExtra("recipient_employee_no"));
        // 3,000 minus 300 leaves 2,700 for the employee. The customer's 2,800 is a 2,500 starting
        // balance plus the 300.
        assertEquals(2700.0, receipt.getDoubleExtra("remaining_balance", 0), 0.001);
        assertEquals(2700.0, money("EMP-0002", "wallet_balance"), 0.001);
        assertEquals(2800.0, money("CUST-0001", "wallet_balance"), 0.001);
    }

    private static EmployeePayCustomerActivity openForAna() throws Exception {
        loginEmployee("EMP-0002");
        Intent scanned = waitForStarted(scanFromGallery("OCTAFIBER|CUSTOMER|V1|CUST-0001"));
        EmployeePayCustomerActivity screen = Robolectric.buildActivity(EmployeePayCustomerActivity.class, scanned).setup().get();
        waitUntil("the balance", () -> text(screen, R.id.txtWalletBalance).equals("₱3,000.00"));
        type(screen, R.id.etAmount, "300");
        return screen;
    }

    private static AlertDialog confirmation(EmployeePayCustomerActivity screen) {
        screen.findViewById(R.id.btnSendMoney).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aSendRetriedAfterATimeoutPaysOnce() throws Exception {
        EmployeePayCustomerActivity screen = openForAna();
        // The error status is awaited inside the block, so the app has already given up on the
        // first send before the server can finish it.
        synchronized (server) { // the server holds the send past the app's read timeout
            confirmation(screen).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitUntil("the timeout", () -> text(screen, R.id.txtStatus).startsWith("Send money error"));
        }
        // Once released, the delayed first send completes on the server. Waiting for the
        // customer's 2,800 makes the retry go out only after the money has moved.
        waitUntil("the first send", () -> money("CUST-0001", "wallet_balance") == 2800.0);
        confirmation(screen).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(EmployeePaymentReceiptActivity.class.getName(), waitForStarted(screen).getComponent().getClassName());
        // 2,700 rather than 2,400 shows the retry was not charged again.
        assertEquals(2700.0, money("EMP-0002", "wallet_balance"), 0.001);
    }

    @Test
    public void aSecondConfirmationWhileSendingSendsNothing() throws Exception {
        EmployeePayCustomerActivity screen = openForAna();
        // Both dialogs are opened before either is confirmed, so the second confirmation arrives
        // while the first send is in flight.
        AlertDialog first = confirmation(screen);
        AlertDialog second = confirmation(screen);
        synchronized (server) {
            first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper lets the first confirmation start its send before the second
            // button is tapped.
            shadowOf(Looper.getMainLooper()).idle();
            second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // This polling loop gives up silently after 30 seconds, so a missed payment is caught by
        // the receipt and balance assertions below.
        for (long end = System.currentTimeMillis() + 30_000; money("CUST-0001", "wallet_balance") != 2800.0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10); // the first send is paid; its reply waits behind the second confirmation
        }
        assertEquals(EmployeePaymentReceiptActivity.class.getName(), waitForStarted(screen).getComponent().getClassName());
        assertEquals(2700.0, money("EMP-0002", "wallet_balance"), 0.001);
    }
}
