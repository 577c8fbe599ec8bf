/*
 * Covers face quick login: the login screen's quick-login card for this device, the
 * QuickLoginActivity it opens, and where each kind of account lands after a match. Face outcomes
 * come from face() and otherFace(). The device is picked by the ANDROID_ID setting or by the
 * device_uuid extra. The status text changes several times, so start() records each value in
 * shown, and a test can wait for a message that may already have been replaced.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class QuickLoginActivityTest extends FaceTest {

    /**
     * The ANDROID_ID given to the device in the first test, and also the registered device_uuid
     * used in the refusal case.
     */
    private static final String DEVICE = "face-quick-login-test-0001";

    /**
     * Every status text seen, in order, across all screens started in one test. JUnit creates a
     * new instance per test, so the list starts empty each time.
     */
    private final List<String> shown = new ArrayList<>();

    /** Starts the screen as LoginActivity does, and records every status it shows. */
    private QuickLoginActivity start(String deviceUuid) {
        return start(new Intent(context(), QuickLoginActivity.class)
                .putExtra("device_uuid", deviceUuid).putExtra("device_name", "Test Phone"));
    }

    private QuickLoginActivity start(Intent intent) {
        // The watcher is added after setup, so text set during onCreate is not recorded and only
        // later changes reach shown.
        QuickLoginActivity screen = Robolectric.buildActivity(QuickLoginActivity.class, intent).setup().get();
        ((TextView) screen.findViewById(R.id.txtStatus)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // afterTextChanged sees the final text, so each change adds exactly one entry.
                shown.add(s.toString());
            }
        });
        return screen;
    }

    @Test
    public void registeredDeviceWithTheEmployeesFaceSignsInFromLoginAndOpensDashboard() throws Exception {
        // The login screen looks up the quick-login card by this device id, so the id must be set
        // before LoginActivity is built.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        face();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView name = login.findViewById(R.id.txtQuickEmployeeName);
        // The card becomes visible only once the device's account is loaded. For this device the
        // name contains Juan.
        waitUntil("the quick-login card", () -> name.isShown() && name.getText().toString().contains("Juan"));
        login.findViewById(R.id.btnQuickLogin).performClick();
        Intent quick = waitForStarted(login);
        // The intent LoginActivity started is replayed to build QuickLoginActivity, which then
        // matches the face and opens the dashboard.
        QuickLoginActivity screen = Robolectric.buildActivity(QuickLoginActivity.class, quick).setup().get();

        assertEquals(DashboardActivity.class.getName(), waitForStarted(screen).getComponent().getClassName());
        assertEquals("EMP-0001", prefs().getString("employee_no", ""));
        assertEquals("Juan Dela Cruz", prefs().getString("employee_name", ""));
        assertEquals(DEVICE, prefs().getString("device_uuid", ""));
        // A successful quick login stores the employee number, the name, this device id and a
        // non-empty token.
        assertFalse(prefs().getString("token", "").isEmpty());

        // The next start (not a fresh install) restores the employee session.
        new java.io.File(context().getNoBackupFilesDir(), "employee_app_installed.marker").createNewFile();
        // Splash reads the prefs written by the quick login and routes straight to the dashboard,
        // skipping login.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(DashboardActivity.class.getName(), waitForStarted(splash).getComponent().getClassName());
    }

    @Test
    public void refusedFaceAndUnregisteredDeviceShowTheServersMessage() {
        // otherFace() makes the match fail, so the screen shows the server's refusal text.
        otherFace();
        start(DEVICE);
        waitUntil("the refusal", () -> shown.contains("Face not recognized. Please try again."));

        // The face now matches, but the unregistered id fails on the device check instead.
        face();
        start("unregistered-device");
        waitUntil("the device message", () -> shown.contains("This device is not registered for quick login."));
    }

    @Test
    public void customersCardSignsTheCustomerInWithTheCustomersFace() {
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "device-cust-0001");
        face();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView name = login.findViewById(R.id.txtQuickEmployeeName);
        waitUntil("the customer's card", () -> name.isShown() && name.getText().toString().equals("Ana Garcia"));
        login.findViewById(R.id.btnQuickLogin).performClick();
        // Starting through start() records the statuses. With face() still set, the attempt
        // against the customer's account is refused. After the switch to otherFace() below, the
        // screen matches on its own, with no further click.
        QuickLoginActivity screen = start(waitForStarted(login));
        waitUntil("the refusal", () -> shown.contains("Face not recognized. Please try again."));

        otherFace();
        assertEquals(CustomerDashboardActivity.class.getName(), waitForStarted(screen).getComponent().getClassName());
        assertTrue(prefs().getBoolean("is_logged_in", false));
        assertEquals("CUSTOMER", prefs().getString("login_type", ""));
        // A customer login stores one token under both token and customer_token, and sets
        // login_type to CUSTOMER.
        assertEquals(prefs().getString("token", ""), prefs().getString("customer_token", null));
        assertEquals(1, prefs().getInt("customer_id", 0));
        assertEquals("CUST-0001", prefs().getString("customer_no", ""));
        assertEquals("Ana Garcia", prefs().getString("customer_name", ""));
    }
}
