/*
 * Clicks each card of the More screen and checks which activity it starts and that the intent has
 * no extras. The cards and screens arrays are matched by index, so both must keep the same order
 * and length. Settings only shows a toast and starts nothing. Logout starts login in a new,
 * cleared task, removes the token and finishes the screen.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MoreActivityTest extends AppTest {

    @Test
    public void cardsOpenTheirScreensAndLogoutClearsTheSession() {
        loginEmployee("EMP-0001");
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        int[] cards = {R.id.cardDigitalId, R.id.cardAnnouncements, R.id.cardHoliday, R.id.cardLeaveBalance,
                R.id.cardRequestMonitoring, R.id.cardEmploymentInfo, R.id.cardPayrollInfo, R.id.cardHrContact, R.id.cardAbout};
        Class<?>[] screens = {DigitalIdActivity.class, AnnouncementActivity.class, PayrollCalendarActivity.class,
                LeaveMonitoringActivity.class, RequestMonitoringActivity.class, EmploymentInformationActivity.class,
                PayrollInformationActivity.class, HrContactActivity.class, AboutActivity.class};
        for (int i = 0; i < cards.length; i++) {
            more.findViewById(cards[i]).performClick();
            // getNextStartedActivity consumes the intent it returns, so each pass sees only the
            // one its own click started.
            Intent next = shadowOf(more).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertNull(next.getExtras());
        }

        more.findViewById(R.id.cardSettings).performClick();
        assertEquals("Settings coming soon", ShadowToast.getTextOfLatestToast());
        // The loop consumed every earlier intent, so null here means settings started nothing.
        assertNull(shadowOf(more).getNextStartedActivity());

        more.findViewById(R.id.cardLogout).performClick();
        Intent login = shadowOf(more).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The flags are compared exactly: these two and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertFalse(prefs().contains("token"));
        assertTrue(more.isFinishing());
    }
}
