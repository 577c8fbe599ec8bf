/*
 * Tests the referral monitoring screen for EMP-0001. It turns the employee's referrals into eight
 * summary cards in dashboardWrap and three recent rows in recentWrap. The test checks card titles
 * and values and the fields of the first recent row.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EmployeeAgentMonitoringActivityTest extends WalletScreenTest {

    /**
     * Reads the text of one TextView inside a card or row.
     */
    private static String field(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void countsTheEmployeesReferralsIntoCardsAndRecentRows() {
        loginEmployee("EMP-0001");
        EmployeeAgentMonitoringActivity screen = Robolectric.buildActivity(EmployeeAgentMonitoringActivity.class).setup().get();
        LinearLayout cards = screen.findViewById(R.id.dashboardWrap);
        LinearLayout recent = screen.findViewById(R.id.recentWrap);
        // Waits for all eight cards. The recent list is read straight after without a wait of its
        // own.
        waitUntil("the cards", () -> cards.getChildCount() == 8);

        assertEquals("Waiting Payment", field(cards.getChildAt(1), R.id.txtTitle));
        // One referral is waiting for payment and card 0 counts none. Card 7 shows a peso amount
        // rather than a count.
        assertEquals("1", field(cards.getChildAt(1), R.id.txtValue));
        assertEquals("0", field(cards.getChildAt(0), R.id.txtValue));
        assertEquals("₱500.00", field(cards.getChildAt(7), R.id.txtValue));
        assertEquals(3, recent.getChildCount());
        assertEquals("Dante Villanueva", field(recent.getChildAt(0), R.id.txtName));
        assertEquals("WAITING PAYMENT", field(recent.getChildAt(0), R.id.txtStatus));
        // A referral with no customer number shows "-".
        assertEquals("-", field(recent.getChildAt(0), R.id.txtCustomerNo));
    }
}
