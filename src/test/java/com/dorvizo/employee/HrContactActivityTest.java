/*
 * Drives the HR contact screen after an employee login: it waits for the content layout to become
 * visible and checks the shown name. It then clicks call and email in turn and inspects each
 * intent the screen starts. Each click is followed by its own waitForStarted, so the second read
 * sees the email intent and not the dial one again.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HrContactActivityTest extends AppTest {

    @Test
    public void showsTheContactThenDialsAndMailsIt() {
        loginEmployee("EMP-0002");
        HrContactActivity screen = Robolectric.buildActivity(HrContactActivity.class).setup().get();
        waitUntil("the contact", () -> screen.findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE);
        assertEquals("Liza Mendoza", ((TextView) screen.findViewById(R.id.txtName)).getText().toString());

        screen.findViewById(R.id.btnCall).performClick();
        Intent dial = waitForStarted(screen);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+639171112222", dial.getData().getSchemeSpecificPart());

        screen.findViewById(R.id.btnEmail).performClick();
        Intent mail = waitForStarted(screen);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // getDataString returns the encoded form, so the expected mailto string carries the at
        // sign as %40.
        assertEquals("mailto:hr%40dorvizo.test", mail.getDataString());
        assertEquals("HR Inquiry", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
