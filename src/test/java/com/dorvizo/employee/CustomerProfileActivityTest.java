/*
 * Tests the customer profile screen. It loads name, plan and contact for the logged-in customer
 * and lists linked accounts with the current one disabled. It also shows the ID image in a dialog,
 * switches the session to another linked account and logs out. Session effects are checked through
 * the shared preferences keys customer_no, customer_id and customer_token.
 */
package com.dorvizo.employee;

import static com.dorvizo.employee.CustomerDashboardActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class CustomerProfileActivityTest extends AppTest {

    @Test
    public void showsProfileAndPhotoThenSwitchesToLinkedAccount() {
        // loginCustomer returns the session token. It is kept so the account switch can be shown
        // to store a different one.
        String oldToken = loginCustomer("CUST-0001");
        CustomerProfileActivity screen = Robolectric.buildActivity(CustomerProfileActivity.class).setup().get();
        LinearLayout accounts = screen.findViewById(R.id.otherAccountsWrap);
        // The wait covers both the name and the two account rows, so later assertions never run
        // against a half-filled screen.
        waitUntil("profile", () -> "ANA GARCIA".equals(text(screen, R.id.txtName)) && accounts.getChildCount() == 2);
        assertEquals("100 Mbps Fiber", text(screen, R.id.txtPlan));
        assertEquals("09171234567", text(screen, R.id.txtContact));
        // The first row is the account in use: its switch button reads CURRENT and is disabled.
        assertEquals("CURRENT", text(accounts.getChildAt(0), R.id.btnSwitchAccount));
        assertFalse(accounts.getChildAt(0).findViewById(R.id.btnSwitchAccount).isEnabled());

        screen.findViewById(R.id.btnViewId).performClick();
        // The View ID button opens a dialog, and getLatestDialog returns the most recently shown
        // one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Valid ID", ((TextView) dialog.findViewById(R.id.txtImageTitle)).getText().toString());
        dialog.findViewById(R.id.btnCloseImage).performClick();

        View other = accounts.getChildAt(1);
        // startsWith lets the subtitle carry more text after the customer number and plan.
        assertTrue(text(other, R.id.txtAccountSub).startsWith("CUST-0002 • 50 Mbps Fiber"));
        other.findViewById(R.id.btnSwitchAccount).performClick();
        assertEquals(CustomerDashboardActivity.class.getName(), waitForStarted(screen).getComponent().getClassName());
        // After the switch, the stored customer number, id and token all belong to CUST-0002.
        assertEquals("CUST-0002", prefs().getString("customer_no", ""));
        assertEquals(2, prefs().getInt("customer_id", 0));
        assertNotEquals(oldToken, prefs().getString("customer_token", ""));
    }

    @Test
    public void logoutClearsSessionAndReturnsToLogin() {
        loginCustomer("CUST-0001");
        CustomerProfileActivity screen = Robolectric.buildActivity(CustomerProfileActivity.class).setup().get();

        screen.findViewById(R.id.btnLogout).performClick();
        assertEquals(LoginActivity.class.getName(), waitForStarted(screen).getComponent().getClassName());
        // Logout must remove the token key entirely, not just blank it.
        assertFalse(prefs().contains("customer_token"));
    }
}
