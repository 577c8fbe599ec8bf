/*
 * Logs in an employee, opens the about screen and waits for the version and build to arrive from
 * the test server. It then clicks the social link, support email and support phone in turn and
 * checks the action and data of each intent the screen starts.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AboutActivityTest extends AppTest {

    @Test
    public void showsAppInfoAndOpensLinksMailAndDialer() {
        loginEmployee("EMP-0001");
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView version = screen.findViewById(R.id.txtVersion);
        // The version fills in asynchronously, so the test polls; the build is checked only after
        // the version has appeared.
        waitUntil("the app information", () -> version.getText().toString().equals("2.9"));
        assertEquals("19", ((TextView) screen.findViewById(R.id.txtBuild)).getText().toString());

        screen.findViewById(R.id.txtFacebook).performClick();
        Intent link = waitForStarted(screen);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://facebook.com/dorvizo", link.getDataString());

        screen.findViewById(R.id.txtSupportEmail).performClick();
        assertEquals("mailto:support@dorvizo.test", waitForStarted(screen).getDataString());

        screen.findViewById(R.id.txtSupportPhone).performClick();
        // waitForStarted returns the next intent the screen started; the phone opens the dialer
        // with ACTION_DIAL, which does not place a call.
        Intent dial = waitForStarted(screen);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+639173334444", dial.getDataString());
    }
}
