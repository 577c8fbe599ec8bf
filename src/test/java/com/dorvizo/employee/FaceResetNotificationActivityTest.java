/*
 * Opens the face-reset notice once for each of the back and later buttons, and checks that either
 * tap finishes the activity.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FaceResetNotificationActivityTest extends AppTest {

    @Test
    public void backAndLaterCloseTheNotice() {
        for (int button : new int[]{R.id.btnBack, R.id.btnLater}) {
            FaceResetNotificationActivity notice = Robolectric.buildActivity(FaceResetNotificationActivity.class).setup().get();
            notice.findViewById(button).performClick();
            assertTrue(notice.isFinishing());
        }
    }
}
