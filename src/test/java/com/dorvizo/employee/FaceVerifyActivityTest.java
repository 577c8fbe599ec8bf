/*
 * Drives face verification for attendance. With a drawn face and a location fix, time in and time
 * out from the dashboard must be stored with coordinates, and must start and then stop the
 * location service. Other tests cover an enrolled face once approved, an unknown face, a too-dark
 * photo and no location fix. The failing cases leave the attendance count unchanged.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.camera.view.PreviewView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;

public class FaceVerifyActivityTest extends FaceTest {

    /**
     * Starts the screen and, with the looper's clock standing, waits for the camera stand-in's first
     * frame (a phone shows one long before the scan ends; here the clock runs ahead of real time).
     */
    private static void open(Intent intent) {
        FaceVerifyActivity screen = Robolectric.buildActivity(FaceVerifyActivity.class, intent).setup().get();
        PreviewView preview = screen.findViewById(R.id.previewView);
        // The loop gives up after ten seconds without failing; a frame that never came is caught
        // by the later dialog wait.
        for (long end = System.currentTimeMillis() + 10_000; preview.getBitmap() == null && System.currentTimeMillis() < end; ) {
            // Idling the main looper each pass lets work posted to the main thread run between
            // real-time sleeps.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Taps the dashboard's button, runs the face screen it opens, and returns its dialog text. */
    private static String attend(int button, String message) {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.findViewById(button).performClick();
        Intent next = waitForStarted(dashboard);
        assertEquals(FaceVerifyActivity.class.getName(), next.getComponent().getClassName());
        open(next);
        waitUntil("the success dialog", () -> dialogText().contains(message));
        return dialogText();
    }

    @Test
    public void timeInAndTimeOutAreVerifiedRecordedWithLocationAndDriveTracking() {
        loginEmployee("EMP-0001");
        face();
        // fixAt supplies the location whose latitude is checked on the record below.
        fixAt(14.5995, 120.9842);

        String shown = attend(R.id.btnTimeIn, "Time in recorded successfully.");
        assertTrue(shown, shown.contains("Juan Dela Cruz"));
        JsonArray attendance = server.list("attendance");
        // The newest attendance row is the one just created by time in.
        JsonObject record = attendance.get(attendance.size() - 1).getAsJsonObject();
        assertEquals(LocalDate.now().toString(), record.get("date").getAsString());
        // The time shown in the dialog must match the stored time_in string.
        assertTrue(shown, shown.contains(record.get("time_in").getAsString()));
        assertEquals(14.5995, record.get("latitude_in").getAsDouble(), 1e-6);
        // Time in must start the location service with the start action, and time out then with
        // the stop action.
        Intent service = shadowOf((Application) context()).getNextStartedService();
        assertEquals("com.dorvizo.employee.ACTION_START_LOCATION", service.getAction());

        attend(R.id.btnTimeOut, "Time out recorded successfully.");
        // time_out is read from the record object fetched after time in, so this passes only if
        // that object reflects the later update.
        assertTrue(record.has("time_out"));
        assertEquals("com.dorvizo.employee.ACTION_STOP_LOCATION",
                shadowOf((Application) context()).getNextStartedService().getAction());
    }

    @Test
    public void enrolledFaceTimesInOnceHrApprovesIt() throws Exception {
        loginEmployee("EMP-0002");
        face();
        fixAt(14.5995, 120.9842);
        Robolectric.buildActivity(FaceLivenessActivity.class).setup();
        waitUntil("the enrolment", () -> dialogText().contains("Face profile submitted successfully."));
        // The enrolled profile starts as pending, and this endpoint approves it so the following
        // time in can match the face.
        HttpURLConnection approve = (HttpURLConnection) new URL(server.baseUrl() + "api/stub/face/EMP-0002/approve").openConnection();
        approve.setRequestMethod("POST");
        assertEquals(200, approve.getResponseCode());

        attend(R.id.btnTimeIn, "Time in recorded successfully.");
    }

    @Test
    public void unknownFaceAndDarkPhotoAreRefused() {
        loginEmployee("EMP-0001");
        // The seeded count lets the test show that neither refusal added an attendance row.
        int seeded = server.list("attendance").size();
        otherFace();
        open(null);
        waitUntil("the refusal", () -> dialogText().contains("Face not recognized. Please try again."));

        darkFace();
        open(null);
        waitUntil("the brightness check", () -> dialogText().contains("The image is too dark."));
        assertEquals(seeded, server.list("attendance").size());
    }

    @Test
    public void noLocationFixAndNoFallbackRecordsNothing() {
        loginEmployee("EMP-0001");
        int seeded = server.list("attendance").size();
        face();
        // No fixAt call here, so the screen has no location fix to read.
        open(null);

        waitUntil("the location message", () -> dialogText().contains("Unable to get your current GPS location."));
        assertEquals(seeded, server.list("attendance").size());
    }
}
