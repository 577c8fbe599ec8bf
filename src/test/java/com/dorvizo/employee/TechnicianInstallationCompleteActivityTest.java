/*
 * Covers the screen that completes an installation. The screen needs a GPS fix, a router photo and
 * a NAP box photo before it submits. It posts these along with the NAP, LCP and port fields, then
 * closes with RESULT_OK. device() and fixAt() set the location, and takePhoto, pickFromGallery and
 * cancelPhoto supply photos. Every test uses customer 102, whose installation is ONGOING until it
 * is submitted.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class TechnicianInstallationCompleteActivityTest extends TechnicianTest {

    private static TechnicianInstallationCompleteActivity open() {
        return build().get();
    }

    private static ActivityController<TechnicianInstallationCompleteActivity> build() {
        // The extras describe the job shown on screen. customer_id is a string, matching what
        // TechnicianInstallationsActivity passes.
        Intent intent = new Intent(context(), TechnicianInstallationCompleteActivity.class)
                .putExtra("customer_id", "102")
                .putExtra("customer_name", "Ramon Bautista")
                .putExtra("customer_address", "45 Rizal Ave, Brgy. Dela Paz, Antipolo")
                .putExtra("started_at", "2025-06-01 09:15:00");
        // The controller is returned so a test can recreate the activity later.
        return Robolectric.buildActivity(TechnicianInstallationCompleteActivity.class, intent).setup();
    }

    @Test
    public void postsBothPhotosAndTheGpsFixAndTheJobMovesToTheHistory() throws Exception {
        loginEmployee("EMP-0001");
        // Sets the device position the screen reads on launch, which fills the latitude label with
        // 14.5912.
        device(14.5912, 121.1689);
        TechnicianInstallationCompleteActivity screen = open();
        TextView latitude = screen.findViewById(R.id.txtLatitude);
        waitUntil("the GPS fix", () -> latitude.getText().toString().equals("Latitude : 14.5912"));

        takePhoto(screen, R.id.btnRouterPhoto);
        pickFromGallery(screen, R.id.btnNapPhoto);
        // Once the NAP photo is set, its button changes to a Change label.
        assertEquals("Change NAP Photo", ((TextView) screen.findViewById(R.id.btnNapPhoto)).getText().toString());
        ((EditText) screen.findViewById(R.id.edtNap)).setText("NAP-09");
        ((EditText) screen.findViewById(R.id.edtPort)).setText("3");
        screen.findViewById(R.id.btnComplete).performClick();
        // The first confirm answers the dialog the Complete button opens. The second confirm,
        // after the upload, dismisses the completed dialog and closes the screen.
        confirm();

        waitUntil("the completed dialog", () -> dialogTitled("Installation Completed") != null);
        JsonObject job = server.find("installations", "customer_id", 102);
        assertEquals("COMPLETED", job.get("installation_status").getAsString());
        assertEquals("NAP-09", job.get("nap").getAsString());
        // LCP was left blank, so it is stored as an empty string.
        assertEquals("", job.get("lcp").getAsString());
        assertEquals("14.5912", job.get("completed_latitude").getAsString());
        // The NAP box photo's stored path has a technician_photos entry with a non-zero size, so
        // the image bytes were uploaded, not only the path.
        assertTrue(server.find("technician_photos", "path", job.get("nap_box_photo").getAsString()).get("size").getAsInt() > 0);
        confirm();
        waitUntil("the screen to close", screen::isFinishing);
        // After a successful completion, the screen closes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(screen).getResultCode());

        TechnicianWorkHistoryActivity history = Robolectric.buildActivity(TechnicianWorkHistoryActivity.class).setup().get();
        waitForText(history, "Ramon Bautista");
        // The history row joins NAP, LCP and port with slashes. The empty LCP leaves two spaces
        // between the first two slashes.
        waitForText(history, "NAP/LCP/Port: NAP-09 /  / 3");
    }

    @Test
    public void refusesToSubmitWithoutAGpsFixOrThePhotos() throws Exception {
        loginEmployee("EMP-0001");
        // With no location, the screen shows the no-fix notice on launch and blocks submission.
        device(null, null);
        TechnicianInstallationCompleteActivity screen = open();
        waitUntil("the no-fix notice", () -> "GPS not ready. Turn on location, then try again.".equals(ShadowToast.getTextOfLatestToast()));
        screen.findViewById(R.id.btnComplete).performClick();
        assertEquals("Please get the GPS location first.", ShadowToast.getTextOfLatestToast());

        // Provides a fix afterwards. Pressing Get Location reads it again and fills the labels.
        fixAt(14.5912, 121.1689);
        screen.findViewById(R.id.btnGetLocation).performClick();
        TextView longitude = screen.findViewById(R.id.txtLongitude);
        waitUntil("the GPS fix", () -> longitude.getText().toString().equals("Longitude : 121.1689"));
        // Checks run in order: GPS, then the router photo, then the NAP box photo. Each click
        // reports only the first item missing.
        screen.findViewById(R.id.btnComplete).performClick();
        assertEquals("Router status photo is required.", ShadowToast.getTextOfLatestToast());
        takePhoto(screen, R.id.btnRouterPhoto);
        screen.findViewById(R.id.btnComplete).performClick();
        assertEquals("NAP box photo is required.", ShadowToast.getTextOfLatestToast());
        // None of the refused attempts changed the installation on the server.
        assertEquals("ONGOING", server.find("installations", "customer_id", 102).get("installation_status").getAsString());
    }

    @Test
    public void cancellingARetakeKeepsTheRouterPhoto() throws Exception {
        loginEmployee("EMP-0001");
        device(14.5912, 121.1689);
        TechnicianInstallationCompleteActivity screen = open();
        TextView latitude = screen.findViewById(R.id.txtLatitude);
        waitUntil("the GPS fix", () -> latitude.getText().toString().equals("Latitude : 14.5912"));

        takePhoto(screen, R.id.btnRouterPhoto);
        // Cancelling a retake keeps the earlier router photo, so the first item still missing is
        // the NAP photo.
        cancelPhoto(screen, R.id.btnRouterPhoto);
        screen.findViewById(R.id.btnComplete).performClick();
        assertEquals("NAP box photo is required.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keepsThePhotoAndTheFixWhenTheScreenIsRecreated() throws Exception {
        loginEmployee("EMP-0001");
        device(14.5912, 121.1689);
        ActivityController<TechnicianInstallationCompleteActivity> controller = build();
        TextView latitude = controller.get().findViewById(R.id.txtLatitude);
        waitUntil("the GPS fix", () -> latitude.getText().toString().equals("Latitude : 14.5912"));
        takePhoto(controller.get(), R.id.btnRouterPhoto);

        // The activity is destroyed and rebuilt. If the fix or the router photo were lost, the
        // click would report the GPS or router message instead.
        TechnicianInstallationCompleteActivity screen = controller.recreate().get();
        screen.findViewById(R.id.btnComplete).performClick();
        assertEquals("NAP box photo is required.", ShadowToast.getTextOfLatestToast());
    }
}
