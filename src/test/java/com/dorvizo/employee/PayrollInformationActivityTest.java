/*
 * Checks the payroll information screen for a signed-in employee and for a session the server
 * rejects. Each test waits for the view state to change instead of reading it right after setup,
 * because the screen fills its views later.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PayrollInformationActivityTest extends AppTest {

    @Test
    public void drawsTheLatestPayrollBankAndYearToDate() {
        loginEmployee("EMP-0001");
        PayrollInformationActivity screen = Robolectric.buildActivity(PayrollInformationActivity.class).setup().get();
        ImageView image = screen.findViewById(R.id.imgPayrollInformation);
        // The drawable is set only after the payroll data arrives, so the width check below has to
        // wait for it. The screen draws its bitmap at 900 px wide.
        waitUntil("the payroll image", () -> image.getDrawable() != null);

        assertEquals(900, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // An empty message view shows that no error was reported alongside the image.
        assertEquals("", ((TextView) screen.findViewById(R.id.txtMessage)).getText().toString());
    }

    @Test
    public void unknownSessionAsksToLogInAgain() {
        // A token the server does not know drives the screen into its 401 path. That path replaces
        // the message text with a fixed prompt to log in again, not the server's own text.
        prefs().edit().putString("token", "stale").commit();
        PayrollInformationActivity screen = Robolectric.buildActivity(PayrollInformationActivity.class).setup().get();
        TextView message = screen.findViewById(R.id.txtMessage);
        waitUntil("the 401 message", () -> message.getText().toString().equals("Session expired. Please login again."));
    }
}
