/*
 * Tests the employee wallet history. EMP-0001's single payout transfer shows its title, reference
 * and amount, and the status and type spinners filter the rows. Money sent through the API appears
 * under the payment filter. Filters are chosen by spinner position, so each index depends on the
 * order of the spinner entries.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

public class EmployeeHistoryActivityTest extends WalletScreenTest {

    @Test
    public void listsTheEmployeeWalletMovementsAndFiltersThem() {
        loginEmployee("EMP-0001");
        EmployeeHistoryActivity screen = Robolectric.buildActivity(EmployeeHistoryActivity.class).setup().get();
        LinearLayout rows = screen.findViewById(R.id.historyWrap);
        waitUntil("the history", () -> rows.getChildCount() == 1);

        View row = rows.getChildAt(0);
        assertEquals("Payout Transfer", ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("Reference: OP-260301-0201", ((TextView) row.findViewById(R.id.txtCode)).getText().toString());
        assertEquals("₱300.00", ((TextView) row.findViewById(R.id.txtAmount)).getText().toString());

        ((Spinner) screen.findViewById(R.id.spStatus)).setSelection(4); // PENDING
        // PENDING hides the only row, so that row is not pending, and SUCCESS brings it back.
        waitUntil("the status filter", () -> rows.getChildCount() == 0);
        ((Spinner) screen.findViewById(R.id.spStatus)).setSelection(1); // SUCCESS
        waitUntil("the finished movements", () -> rows.getChildCount() == 1);

        ((Spinner) screen.findViewById(R.id.spType)).setSelection(3);
        // Type position 3 combined with SUCCESS leaves nothing, and the empty label shows.
        waitUntil("the filter", () -> rows.getChildCount() == 0);
        assertEquals("No history found.", text(screen, R.id.txtEmptyHistory));
    }

    @Test
    public void paymentFilterFindsMoneySent() throws Exception {
        // The send goes straight through MobileApi with the login token before the activity is
        // built, so the first load includes it.
        String token = loginEmployee("EMP-0001");
        ApiClient.getClient().create(MobileApi.class).sendEmployeeMoney("Bearer " + token,
                Map.of("account_number", "EMP-0002", "account_name", "Maria Santos", "amount", 100.0)).execute();
        EmployeeHistoryActivity screen = Robolectric.buildActivity(EmployeeHistoryActivity.class).setup().get();
        ((Spinner) screen.findViewById(R.id.spType)).setSelection(2); // PAYMENT
        LinearLayout rows = screen.findViewById(R.id.historyWrap);
        waitUntil("the send", () -> rows.getChildCount() == 1);
        // From the sender's side the movement is titled "Sent Payment".
        assertEquals("Sent Payment", ((TextView) rows.getChildAt(0).findViewById(R.id.txtTitle)).getText().toString());
    }
}
