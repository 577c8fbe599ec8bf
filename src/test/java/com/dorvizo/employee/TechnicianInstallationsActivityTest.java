/*
 * Walks EMP-0001's installation queue through its filters. Starting a pending job sets it ONGOING
 * on the server and removes it from the pending list, and completed rows show no start button. An
 * ongoing job offers navigation to a maps search and a link to the completion screen carrying the
 * customer id.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TechnicianInstallationsActivityTest extends TechnicianTest {

    @Test
    public void startsAPendingInstallationAndNavigatesToIt() {
        loginEmployee("EMP-0001");
        TechnicianInstallationsActivity screen = Robolectric.buildActivity(TechnicianInstallationsActivity.class).setup().get();
        // Each row's header combines a status dot, the status, spacing and the customer number in
        // one text.
        waitForText(screen, "● PENDING     #CUST-0101");

        screen.findViewById(R.id.filterPending).performClick();
        waitForText(screen, "START INSTALLATION").performClick();
        // After the only pending job is started, the pending filter shows the empty message.
        waitForText(screen, "No installation assigned.");
        assertEquals("ONGOING", server.find("installations", "customer_id", 101).get("installation_status").getAsString());

        screen.findViewById(R.id.filterCompleted).performClick();
        waitForText(screen, "● COMPLETED     #CUST-0103");
        // text() finds no view with this label, so completed rows offer no start action.
        assertNull(text(screen.getWindow().getDecorView(), "START INSTALLATION"));

        screen.findViewById(R.id.filterOngoing).performClick();
        waitForText(screen, "● ONGOING     #CUST-0101");
        waitForText(screen, "NAVIGATE").performClick();
        Intent maps = waitForStarted(screen);
        // The maps query is the job's latitude and longitude joined by a comma.
        assertEquals("https://www.google.com/maps/search/?api=1&query=14.5869,121.1760", maps.getDataString());
        waitForText(screen, "COMPLETE INSTALLATION").performClick();
        Intent complete = waitForStarted(screen);
        assertEquals(TechnicianInstallationCompleteActivity.class.getName(), complete.getComponent().getClassName());
        assertEquals("101", complete.getStringExtra("customer_id"));
    }
}
