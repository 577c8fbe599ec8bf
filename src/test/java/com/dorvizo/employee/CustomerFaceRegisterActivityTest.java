/*
 * Follows a face re-registration. The reset notice's button starts the face registration screen
 * and closes the notice. That screen, started with the same intent, then shows a success dialog.
 * Finally, the test expects both the customer record and the face profile on the server to be
 * pending.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CustomerFaceRegisterActivityTest extends FaceTest {

    @Test
    public void registerFromTheResetNoticeSendsTheFaceAndEndsTheReset() {
        loginCustomer("CUST-0002");
        face();
        FaceResetNotificationActivity notice = Robolectric.buildActivity(FaceResetNotificationActivity.class).setup().get();
        notice.findViewById(R.id.btnRegisterFace).performClick();
        Intent next = waitForStarted(notice);
        assertEquals(CustomerFaceRegisterActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(notice.isFinishing());

        // The captured intent is passed on, so the registration screen gets whatever extras the
        // notice put in it.
        Robolectric.buildActivity(CustomerFaceRegisterActivity.class, next).setup();

        waitUntil("the success dialog", () -> dialogText().contains("Face registered successfully."));
        assertEquals("PENDING", server.find("customers", "customer_no", "CUST-0002").get("face_status").getAsString());
        assertEquals("PENDING", server.find("face_profiles", "customer_no", "CUST-0002").get("status").getAsString());
    }
}
