/*
 * Checks the wallet history list. For a customer with movements, four rows load with the payout
 * transfer first. The status filter narrows the list to one paid bill payment with its reference,
 * and the type filter narrows it to one top-up with its amount. A customer with no movements sees
 * the empty message.
 */
package com.dorvizo.employee;

import static com.dorvizo.employee.CustomerDashboardActivityTest.text;
import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CustomerHistoryActivityTest extends AppTest {

    @Test
    public void listsWalletMovementsAndFiltersByTypeAndExactStatus() {
        loginCustomer("CUST-0001");
        CustomerHistoryActivity screen = Robolectric.buildActivity(CustomerHistoryActivity.class).setup().get();
        LinearLayout list = screen.findViewById(R.id.historyWrap);
        waitUntil("history", () -> list.getChildCount() == 4);
        assertEquals("Payout Transfer", text(list.getChildAt(0), R.id.txtTitle));

        ((Spinner) screen.findViewById(R.id.spStatus)).setSelection(2); // PAID, not UNPAID
        waitUntil("paid only", () -> list.getChildCount() == 1);
        assertEquals("Bill Payment", text(list.getChildAt(0), R.id.txtTitle));
        assertEquals("Reference: PAY-0001", text(list.getChildAt(0), R.id.txtCode));

        ((Spinner) screen.findViewById(R.id.spStatus)).setSelection(0);
        ((Spinner) screen.findViewById(R.id.spType)).setSelection(1); // TOPUP
        // Waits on both the count and the title, because the count is already 1 from the previous
        // filter.
        waitUntil("top-ups", () -> list.getChildCount() == 1 && "Gcash Topup".equals(text(list.getChildAt(0), R.id.txtTitle)));
        assertEquals("₱2,000.00", text(list.getChildAt(0), R.id.txtAmount));
    }

    @Test
    public void customerWithoutMovementsSeesEmptyMessage() {
        loginCustomer("CUST-0002");
        CustomerHistoryActivity screen = Robolectric.buildActivity(CustomerHistoryActivity.class).setup().get();
        waitUntil("empty", () -> "No history found.".equals(text(screen, R.id.txtEmptyHistory)));
    }
}
