/*
 * Tests cash-out for EMP-0002. The screen shows the fee, takes a channel from a picker dialog and
 * the account name, number and amount. It refuses amounts over the limit on the field itself and
 * amounts over the balance through the server. On success it clears the amount and shows a
 * reference. submit types an amount and clicks submit, runs the main looper so the confirm dialog
 * appears, then presses the dialog's positive button.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class EmployeeCashoutActivityTest extends WalletScreenTest {

    private static void submit(EmployeeCashoutActivity screen, String amount) {
        type(screen, R.id.etAmount, amount);
        screen.findViewById(R.id.btnSubmitCashout).performClick();
        // Idling the main looper lets the confirmation dialog show before getLatestDialog reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void cashesOutAmountPlusFeeWithTheEmployeeSession() {
        loginEmployee("EMP-0002");
        EmployeeCashoutActivity screen = Robolectric.buildActivity(EmployeeCashoutActivity.class).setup().get();
        waitUntil("the fee", () -> text(screen, R.id.txtFeeNote).equals("A PHP 15.00 fee will be charged per transaction."));

        screen.findViewById(R.id.channelSelector).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        type(screen, R.id.etAccountName, "Maria Santos");
        type(screen, R.id.etAccountNumber, "09171234567");

        // 10001 is over the 10,000 limit, so the field shows an error and no confirm dialog
        // appears. That is why this uses a plain click rather than submit.
        type(screen, R.id.etAmount, "10001");
        screen.findViewById(R.id.btnSubmitCashout).performClick();
        assertEquals("Maximum cash out is ₱10,000.", ((EditText) screen.findViewById(R.id.etAmount)).getError().toString());

        // 2990 passes the limit, but with the 15 fee it comes to 3005, which the server refuses
        // for balance.
        submit(screen, "2990");
        waitUntil("the refusal", () -> text(screen, R.id.txtStatus).equals("Insufficient wallet balance."));

        submit(screen, "1000");
        waitUntil("the result", () -> text(screen, R.id.etAmount).isEmpty());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("Reference: OP-"));
        // 1000 plus the 15 fee leaves 1985, so the wallet started at 3000, consistent with the
        // 3005 refusal above.
        assertEquals(1985.0, money("EMP-0002", "wallet_balance"), 0.001);
        assertTrue(server.list("wallet_transactions").toString().contains("\"type\":\"CASHOUT\""));
    }
}
