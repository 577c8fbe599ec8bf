/*
 * Checks that the technician dashboard shows EMP-0001's job counts and employee number once
 * loaded. It also checks that each of its three rows opens the matching technician screen.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TechnicianDashboardActivityTest extends TechnicianTest {

    @Test
    public void showsTheTechniciansJobCountsAndOpensTheJobScreens() {
        loginEmployee("EMP-0001");
        TechnicianDashboardActivity dashboard = Robolectric.buildActivity(TechnicianDashboardActivity.class).setup().get();

        TextView completed = dashboard.findViewById(R.id.txtCompletedCount);
        // Counts show a dash until loaded. The other counts are read without waiting, which relies
        // on them being filled together with this one.
        waitUntil("the counts", () -> !completed.getText().toString().equals("-"));
        assertEquals("1", ((TextView) dashboard.findViewById(R.id.txtRepairCount)).getText().toString());
        assertEquals("1", ((TextView) dashboard.findViewById(R.id.txtInstallCount)).getText().toString());
        assertEquals("2", ((TextView) dashboard.findViewById(R.id.txtOngoingCount)).getText().toString());
        assertEquals("2", completed.getText().toString());
        assertEquals("EMP-0001", ((TextView) dashboard.findViewById(R.id.txtEmployeeNo)).getText().toString());

        // Rows are clicked one at a time, and each started intent is checked before the next
        // click.
        dashboard.findViewById(R.id.rowRepairTickets).performClick();
        assertEquals(TechnicianRepairTicketsActivity.class.getName(), waitForStarted(dashboard).getComponent().getClassName());
        dashboard.findViewById(R.id.rowInstallQueue).performClick();
        assertEquals(TechnicianInstallationsActivity.class.getName(), waitForStarted(dashboard).getComponent().getClassName());
        dashboard.findViewById(R.id.rowWorkHistory).performClick();
        assertEquals(TechnicianWorkHistoryActivity.class.getName(), waitForStarted(dashboard).getComponent().getClassName());
    }
}
