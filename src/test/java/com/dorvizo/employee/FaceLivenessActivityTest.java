/*
 * Runs face enrolment for EMP-0002 from the dashboard's face button. It checks that the profile is
 * stored as pending with a photo the server serves back, and that an expired token ends in the
 * session-expired dialog.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FaceLivenessActivityTest extends FaceTest {

    @Test
    public void faceButtonOpensEnrolmentWhichSubmitsTheFaceForApproval() throws Exception {
        loginEmployee("EMP-0002");
        face();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.findViewById(R.id.navFace).performClick();
        Intent next = waitForStarted(dashboard);
        assertEquals(FaceLivenessActivity.class.getName(), next.getComponent().getClassName());

        Robolectric.buildActivity(FaceLivenessActivity.class, next).setup();

        waitUntil("the success dialog", () -> dialogText().contains("Face profile submitted successfully."));
        JsonObject profile = server.find("face_profiles", "employee_no", "EMP-0002");
        assertEquals("PENDING", profile.get("status").getAsString());
        String photo = server.find("employees", "employee_no", "EMP-0002").get("face_image_path").getAsString();
        // A 200 from the storage URL built from face_image_path shows the uploaded photo was saved
        // and is reachable.
        assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + "storage/" + photo).openConnection()).getResponseCode());
    }

    @Test
    public void expiredSessionShowsSessionExpired() {
        // Replacing the stored token with one the server rejects makes the screen's request fail
        // as an expired session.
        prefs().edit().putString("token", "expired-token").commit();
        face();
        Robolectric.buildActivity(FaceLivenessActivity.class).setup();

        waitUntil("the session dialog", () -> dialogText().contains("Session Expired"));
    }
}
