/*
 * Checks the technician's work history screen. Completed installations show without touching a
 * filter, and the repair filter swaps in resolved repair tickets, even when it is tapped before
 * the screen has started.
 */
package com.dorvizo.employee;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TechnicianWorkHistoryActivityTest extends TechnicianTest {

    @Test
    public void showsCompletedInstallationsThenTheRepairHistory() {
        loginEmployee("EMP-0001");
        TechnicianWorkHistoryActivity screen = Robolectric.buildActivity(TechnicianWorkHistoryActivity.class).setup().get();
        waitForText(screen, "✔ INSTALLATION     #CUST-0103");
        waitForText(screen, "NAP/LCP/Port: NAP-07 / LCP-2 / 5");

        screen.findViewById(R.id.filterRepair).performClick();
        waitForText(screen, "✔ REPAIR     #TKT-0203");
        waitForText(screen, "Status: RESOLVED");
        waitForText(screen, "Resolved: 2025-05-27 11:25:00");
    }

    @Test
    public void theFilterTappedWhileALoadIsPendingLoadsItsOwnHistory() {
        loginEmployee("EMP-0001");
        ActivityController<TechnicianWorkHistoryActivity> controller = Robolectric.buildActivity(TechnicianWorkHistoryActivity.class).create();
        // The filter is tapped after create but before start and resume, so the tap can land while
        // the first history load is still pending; the repair rows must still be the ones shown.
        controller.get().findViewById(R.id.filterRepair).performClick();
        TechnicianWorkHistoryActivity screen = controller.start().resume().visible().get();
        waitForText(screen, "✔ REPAIR     #TKT-0203");
    }
}
