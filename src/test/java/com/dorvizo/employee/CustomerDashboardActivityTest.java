/*
 * Exercises the customer home screen in one long flow. First the balances and greeting load. The
 * contract overlay then requires a checked box and a drawn signature before it closes. Resuming
 * the screen brings up a loyalty popup whose positive button opens the membership application.
 * After that, auto-deduct is switched on, and each shortcut, tab and bottom-nav button is checked
 * to open its screen. Other tests check that a customer with a face reset goes straight to the
 * reset notice, and that auto-deduct without a login shows a missing-token toast. The static sign
 * and text helpers are reused by other test classes.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CustomerDashboardActivityTest extends AppTest {

    /**
     * Draws one stroke from (10,10) to (60,40) as a down, move and up sequence, all with the same
     * timestamp. The contract checks in these tests accept this single stroke as a signature.
     */
    static void sign(View pad) {
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 60, 40, 0));
    }

    @Test
    public void showsBalancesSignsContractOffersLoyaltyAndTogglesAutoDeduct() {
        loginCustomer("CUST-0001");
        ActivityController<CustomerDashboardActivity> controller =
                Robolectric.buildActivity(CustomerDashboardActivity.class).setup();
        CustomerDashboardActivity dash = controller.get();
        View overlay = dash.findViewById(R.id.contractOverlay);

        // The balance is formatted with the peso sign, a thousands separator and two decimals, so
        // a plain number would not match.
        waitUntil("balances", () -> "₱2,500.00".equals(text(dash, R.id.txtWalletBalance)));
        assertEquals("₱400.00", text(dash, R.id.txtPayoutBalance));
        assertTrue(text(dash, R.id.txtHello).endsWith(", Ana"));
        // The overlay becomes visible some time after setup, so the test waits for it instead of
        // checking at once.
        waitUntil("contract overlay", () -> overlay.getVisibility() == View.VISIBLE);

        dash.findViewById(R.id.chkAgree).performClick();
        dash.findViewById(R.id.btnAgreeContract).performClick();
        assertEquals("Please draw your signature first.", ShadowToast.getTextOfLatestToast());

        sign(dash.findViewById(R.id.signaturePad));
        dash.findViewById(R.id.btnAgreeContract).performClick();
        waitUntil("overlay closed", () -> overlay.getVisibility() == View.GONE);
        assertTrue(server.find("contracts", "customer_no", "CUST-0001").has("signed_at"));

        // Pausing and resuming the screen is what brings up the loyalty offer in this flow. The
        // overlay must stay hidden afterwards because the contract is now signed.
        controller.pause().resume();
        // A dashboard of an earlier test may still get a late reply, so the popup must be this one's.
        AlertDialog[] popup = new AlertDialog[1];
        waitUntil("loyalty popup", () -> {
            for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
                android.content.Context owner = dialog.getContext();
                // A dialog's context can be a ContextWrapper around the activity, such as a themed
                // one. The loop unwraps base contexts until it reaches an Activity or something
                // that is not a wrapper.
                while (owner instanceof android.content.ContextWrapper && !(owner instanceof android.app.Activity)) {
                    owner = ((android.content.ContextWrapper) owner).getBaseContext();
                }
                // Every shown dialog is scanned and the last match is kept. Dialogs owned by other
                // activities are ignored even if they are still showing.
                if (owner == dash && dialog.isShowing()) popup[0] = (AlertDialog) dialog;
            }
            return popup[0] != null;
        });
        assertEquals(View.GONE, overlay.getVisibility());
        popup[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(CustomerMembershipApplyActivity.class.getName(), waitForStarted(dash).getComponent().getClassName());

        dash.findViewById(R.id.btnAuto).performClick();
        waitUntil("auto-deduct on", () -> "⚡ Disable Auto".equals(text(dash, R.id.btnAuto)));
        assertEquals("Auto deduction enabled.", ShadowToast.getTextOfLatestToast());

        // ids and screens are parallel arrays of 14 entries, and entry i of one must stay paired
        // with entry i of the other. tabBills and navBills both lead to the bills screen.
        int[] ids = {R.id.btnCashOut, R.id.btnTopup, R.id.btnTransfer, R.id.btnProfile, R.id.btnNotif, R.id.tabBills,
                R.id.tabAgent, R.id.tabContract, R.id.tabHistory, R.id.navHome, R.id.navBills, R.id.navCamera,
                R.id.navAgent, R.id.navMore};
        Class<?>[] screens = {CustomerCashoutActivity.class, CustomerTopupActivity.class, CustomerPayoutActivity.class,
                CustomerProfileActivity.class, CustomerNotificationActivity.class, CustomerBillsActivity.class,
                CustomerAgentReferralActivity.class, CustomerContractActivity.class, CustomerHistoryActivity.class,
                CustomerMembershipDashboardActivity.class, CustomerBillsActivity.class, CustomerFaceRegisterActivity.class,
                CustomerAgentMonitoringActivity.class, CustomerScanToPayDashboardActivity.class};
        // Each click is checked against the next started activity, so the order of clicks must
        // match the order of the expected classes.
        for (int i = 0; i < ids.length; i++) {
            dash.findViewById(ids[i]).performClick();
            assertEquals(screens[i].getName(), waitForStarted(dash).getComponent().getClassName());
        }
    }

    @Test
    public void faceResetOpensTheResetNotice() {
        loginCustomer("CUST-0002");
        CustomerDashboardActivity dash = Robolectric.buildActivity(CustomerDashboardActivity.class).setup().get();

        // No click is made: opening the dashboard for this customer must by itself start the reset
        // notice.
        assertEquals(FaceResetNotificationActivity.class.getName(), waitForStarted(dash).getComponent().getClassName());
    }

    @Test
    public void withoutTokenAutoDeductSaysTokenMissing() {
        CustomerDashboardActivity dash = Robolectric.buildActivity(CustomerDashboardActivity.class).setup().get();

        dash.findViewById(R.id.btnAuto).performClick();
        assertEquals("Login token is missing.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The two overloads read a TextView's text, one from an activity and one from a card view in a
     * list. The cast fails if the id belongs to a view that is not a TextView.
     */
    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
