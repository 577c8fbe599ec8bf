/*
 * Covers the screen that resolves repair ticket 202. A proof photo, a resolution report and the
 * GPS fix are posted, the ticket becomes RESOLVED, and the screen closes. Validation checks the
 * report first, then the photo. A picked resolution fills the report, and the proof photo survives
 * a cancelled retake and a recreate. build() waits for the fix at 14.6101, so each test calls
 * device() with that latitude before opening the screen.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class TechnicianRepairCompleteActivityTest extends TechnicianTest {

    private static TechnicianRepairCompleteActivity open() {
        return build().get();
    }

    private static ActivityController<TechnicianRepairCompleteActivity> build() {
        // ticket_id goes in as a string extra, while the server row is looked up by the number
        // 202.
        Intent intent = new Intent(context(), TechnicianRepairCompleteActivity.class)
                .putExtra("ticket_id", "202")
                .putExtra("customer", "Grace Villanueva")
                .putExtra("address", "21 Sumulong Hwy, Brgy. Mayamot, Antipolo")
                .putExtra("concern", "Slow connection in the evening")
                .putExtra("started_at", "2025-06-01 15:20:00");
        ActivityController<TechnicianRepairCompleteActivity> controller = Robolectric.buildActivity(TechnicianRepairCompleteActivity.class, intent).setup();
        TextView latitude = controller.get().findViewById(R.id.txtLatitude);
        // Waiting here means each test starts with the fix in place, so any validation failure
        // comes only from the report or the photo.
        waitUntil("the GPS fix", () -> latitude.getText().toString().equals("Latitude : 14.6101"));
        return controller;
    }

    @Test
    public void postsTheReportProofPhotoAndGpsFixAndResolvesTheTicket() {
        loginEmployee("EMP-0001");
        device(14.6101, 121.1455);
        TechnicianRepairCompleteActivity screen = open();

        pickFromGallery(screen, R.id.btnTakePhoto);
        ((EditText) screen.findViewById(R.id.edtReport)).setText("Adjusted ONU settings; speed back to plan");
        screen.findViewById(R.id.btnCompleteRepair).performClick();
        // Answers the confirmation dialog. The later confirm dismisses the completed dialog, which
        // closes the screen.
        confirm();

        waitUntil("the completed dialog", () -> dialogTitled("Repair Completed") != null);
        JsonObject ticket = server.find("repair_tickets", "ticket_id", 202);
        assertEquals("RESOLVED", ticket.get("status").getAsString());
        assertEquals("Adjusted ONU settings; speed back to plan", ticket.get("resolution_report").getAsString());
        assertEquals("121.1455", ticket.get("completed_longitude").getAsString());
        // The proof photo's stored path has a technician_photos entry with a non-zero size, so the
        // bytes were uploaded.
        assertTrue(server.find("technician_photos", "path", ticket.get("proof_photo").getAsString()).get("size").getAsInt() > 0);
        confirm();
        waitUntil("the screen to close", screen::isFinishing);
    }

    @Test
    public void refusesAnEmptyReportOrAMissingProofPhoto() {
        loginEmployee("EMP-0001");
        device(14.6101, 121.1455);
        TechnicianRepairCompleteActivity screen = open();
        EditText report = screen.findViewById(R.id.edtReport);

        report.setText("");
        screen.findViewById(R.id.btnCompleteRepair).performClick();
        // An empty report is flagged as an error on the field itself, and the check stops there,
        // before the photo check.
        assertEquals("Resolution report is required.", report.getError().toString());

        report.setText("No issue found");
        screen.findViewById(R.id.btnCompleteRepair).performClick();
        assertEquals("Proof photo is required.", ShadowToast.getTextOfLatestToast());
        // Failed validation opens no confirmation dialog, and the ticket keeps the status ON
        // GOING, written with a space.
        assertNull(dialogTitled("Complete Repair"));
        assertEquals("ON GOING", server.find("repair_tickets", "ticket_id", 202).get("status").getAsString());
    }

    @Test
    public void cancellingARetakeKeepsTheProofPhoto() {
        loginEmployee("EMP-0001");
        device(14.6101, 121.1455);
        TechnicianRepairCompleteActivity screen = open();

        pickFromGallery(screen, R.id.btnTakePhoto);
        cancelPhoto(screen, R.id.btnTakePhoto);
        screen.findViewById(R.id.btnCompleteRepair).performClick();
        // The report is not typed in this test, so it already holds text from launch. The dialog
        // appearing shows that both the report and the kept photo passed validation.
        assertNotNull(dialogTitled("Complete Repair"));
    }

    @Test
    public void theResolutionPickedFillsTheReport() {
        loginEmployee("EMP-0001");
        device(14.6101, 121.1455);
        TechnicianRepairCompleteActivity screen = open();
        EditText report = screen.findViewById(R.id.edtReport);

        ((Spinner) screen.findViewById(R.id.spResolution)).setSelection(9);
        // Spinner position 9 is the No issue found resolution, and selecting it replaces the
        // report text with that entry.
        waitUntil("the picked resolution in the report", () -> report.getText().toString().equals("No issue found"));
    }

    @Test
    public void keepsTheProofPhotoWhenTheScreenIsRecreated() {
        loginEmployee("EMP-0001");
        device(14.6101, 121.1455);
        ActivityController<TechnicianRepairCompleteActivity> controller = build();
        pickFromGallery(controller.get(), R.id.btnTakePhoto);

        // If the proof photo were lost on recreation, the click would stop at the photo toast
        // instead of opening the dialog.
        TechnicianRepairCompleteActivity screen = controller.recreate().get();
        screen.findViewById(R.id.btnCompleteRepair).performClick();
        assertNotNull(dialogTitled("Complete Repair"));
    }
}
