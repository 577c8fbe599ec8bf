/*
 * Tests the agent monitoring screen for a signed-in customer. For CUST-0001 the list first holds
 * 11 rows. Spinner position 9 leaves one card showing a total and an icon, and position 10 leaves
 * the two recent referrals. CUST-0002 gets 9 rows and, at position 10, the empty-state view.
 */
package com.dorvizo.employee;

import static com.dorvizo.employee.CustomerDashboardActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CustomerAgentMonitoringActivityTest extends AppTest {

    @Test
    public void showsCardsAndRecentReferralsFilteredLocally() {
        loginCustomer("CUST-0001");
        CustomerAgentMonitoringActivity screen = Robolectric.buildActivity(CustomerAgentMonitoringActivity.class).setup().get();
        LinearLayout list = screen.findViewById(R.id.agentListWrap);
        // 11 rows, where CUST-0002 below gets 9 and then an empty recent list, so 9 cards plus 2
        // referrals.
        waitUntil("cards and referrals", () -> list.getChildCount() == 11);

        ((Spinner) screen.findViewById(R.id.spAgentType)).setSelection(9); // RELEASED_COMMISSION
        waitUntil("one card", () -> list.getChildCount() == 1);
        // Cards reuse the row's account view for their total, shown with two decimals.
        assertEquals("Total PHP 300.00", text(list.getChildAt(0), R.id.txtAccount));
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.imgIcon)).getDrawable());

        ((Spinner) screen.findViewById(R.id.spAgentType)).setSelection(10); // RECENT
        waitUntil("recent referrals", () -> list.getChildCount() == 2);
        // Referral rows use the same view ids: the status is shown with spaces, and the account
        // number gets an "Account No. " prefix.
        assertEquals("Liza Soberano", text(list.getChildAt(0), R.id.txtName));
        assertEquals("FOR INSTALLATION", text(list.getChildAt(0), R.id.txtStatus));
        assertEquals("Account No. CUST-0101", text(list.getChildAt(0), R.id.txtAccount));
    }

    @Test
    public void agentWithoutReferralsSeesEmptyRecentList() {
        loginCustomer("CUST-0002");
        CustomerAgentMonitoringActivity screen = Robolectric.buildActivity(CustomerAgentMonitoringActivity.class).setup().get();
        LinearLayout list = screen.findViewById(R.id.agentListWrap);
        waitUntil("cards", () -> list.getChildCount() == 9);

        ((Spinner) screen.findViewById(R.id.spAgentType)).setSelection(10); // RECENT
        // With no referrals the list stays empty, and only the empty-state view shows.
        waitUntil("empty", () -> screen.findViewById(R.id.txtEmptyAgent).getVisibility() == View.VISIBLE);
    }
}
