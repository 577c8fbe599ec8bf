/*
 * Walks one repair ticket through the technician's ticket screen. It is listed as pending, then
 * started, which moves it to the ongoing filter, and completing it opens the completion screen
 * with the ticket's id and concern.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TechnicianRepairTicketsActivityTest extends TechnicianTest {

    @Test
    public void startsAPendingTicketAndOpensItsCompletion() {
        loginEmployee("EMP-0001");
        TechnicianRepairTicketsActivity screen = Robolectric.buildActivity(TechnicianRepairTicketsActivity.class).setup().get();
        // waitForText matches the start of a TextView's text, so the status dot, the spacing and
        // the ticket number must all match the row exactly.
        waitForText(screen, "● PENDING     #TKT-0201");

        screen.findViewById(R.id.filterCompleted).performClick();
        waitForText(screen, "● RESOLVED     #TKT-0203");
        assertNull(text(screen.getWindow().getDecorView(), "#TKT-0201"));

        screen.findViewById(R.id.filterPending).performClick();
        waitForText(screen, "START REPAIR").performClick();
        // Once ticket 201 is started, the pending filter is left with its empty message.
        waitForText(screen, "No tickets found.");
        // The server record is looked up by the numeric ticket_id, not by the TKT label shown on
        // screen.
        assertEquals("ON GOING", server.find("repair_tickets", "ticket_id", 201).get("status").getAsString());

        screen.findViewById(R.id.filterOngoing).performClick();
        waitForText(screen, "● ON GOING     #TKT-0201");
        waitForText(screen, "COMPLETE REPAIR").performClick();
        Intent complete = waitForStarted(screen);
        assertEquals(TechnicianRepairCompleteActivity.class.getName(), complete.getComponent().getClassName());
        assertEquals("201", complete.getStringExtra("ticket_id"));
        assertEquals("No internet, red LOS light", complete.getStringExtra("concern"));
    }
}
