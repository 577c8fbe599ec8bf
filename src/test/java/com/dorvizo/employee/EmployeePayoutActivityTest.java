/*
 * Logs in EMP-0001 and moves part of the payout balance into the wallet. An amount over the
 * available payout is refused; then 200 is confirmed, and the screen's figures, the history list
 * and the server balances are checked.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class EmployeePayoutActivityTest extends WalletScreenTest {

    @Test
    public void transfersPayoutIntoTheWalletAndListsIt() {
        loginEmployee("EMP-0001");
        EmployeePayoutActivity screen = Robolectric.buildActivity(EmployeePayoutActivity.class).setup().get();
        LinearLayout history = screen.findViewById(R.id.payoutHistoryWrap);
        waitUntil("the payout", () -> text(screen, R.id.txtAvailablePayout).equals("₱1,200.00"));
        // The history starts with one row, so a second row proves the new transfer was listed.
        assertEquals(1, history.getChildCount());

        type(screen, R.id.etAmount, "1500");
        screen.findViewById(R.id.btnTransfer).performClick();
        assertEquals("Amount exceeds available payout balance.", text(screen, R.id.txtStatus));

        type(screen, R.id.etAmount, "200");
        screen.findViewById(R.id.btnTransfer).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A second dialog appears once the transfer returns. Waiting for the latest dialog to
        // change avoids tapping the confirmation again.
        waitUntil("the transfer", () -> ShadowDialog.getLatestDialog() != confirm);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil("the new history row", () -> history.getChildCount() == 2);
        // 1,200 minus 200 leaves 1,000 payout, and the wallet rises from 5,000 to 5,200.
        assertEquals("₱1,000.00", text(screen, R.id.txtAvailablePayout));
        assertEquals("₱5,200.00", text(screen, R.id.txtWalletBalance));
        assertEquals(5200.0, money("EMP-0001", "wallet_balance"), 0.001);
        assertEquals(1000.0, money("EMP-0001", "payout_balance"), 0.001);
    }
}
