/*
 * Files a cash advance today using CashAdvanceActivityTest's helpers, then checks the request
 * monitoring list. The request shows for the current year, its details open in a dialog, and the
 * list empties with a message when the previous year is picked.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;

public class RequestMonitoringActivityTest extends AppTest {

    @Test
    public void listsTheRequestsFiledInThePickedYear() {
        // The request filed here is the single row the list shows for the current year.
        CashAdvanceActivityTest.fileToday(CashAdvanceActivityTest.open("EMP-0002"));
        RequestMonitoringActivity monitoring = Robolectric.buildActivity(RequestMonitoringActivity.class).setup().get();
        RecyclerView list = monitoring.findViewById(R.id.rvRequests);
        TextView message = monitoring.findViewById(R.id.txtMessage);

        waitUntil("the requests", () -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("Cash Advance ₱1,500.00", ((TextView) row.findViewById(R.id.txtLeaveType)).getText().toString());
        String today = LocalDate.now().toString();
        // A one-day request shows the same start and end date, so both sides of the range are
        // today's date.
        assertEquals(today + " - " + today, ((TextView) row.findViewById(R.id.txtDate)).getText().toString());
        assertEquals("PENDING", ((TextView) row.findViewById(R.id.txtStatus)).getText().toString());
        row.performClick();
        String details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The dialog message begins with the request number, and the reason appears on its own
        // line after the label.
        assertTrue(details.startsWith("Leave No: CA-0004"));
        assertTrue(details.contains("Reason:\nMedicine"));

        ((Spinner) monitoring.findViewById(R.id.spinnerYear)).setSelection(1);
        // Spinner position 1 is the year before the current one. It has no requests, so the list
        // is cleared and the message names that year.
        int lastYear = LocalDate.now().getYear() - 1;
        waitUntil("last year", () -> message.getText().toString().equals("No requests filed in " + lastYear + "."));
        assertEquals(0, list.getChildCount());
    }
}
