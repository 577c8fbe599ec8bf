package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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

    private static final String DEVICE = "face-quick-login-test-0001";

    private final List<String> shown = new ArrayList<>();

    /** Starts the screen as LoginActivity does, and records every status it shows. */
    private QuickLoginActivity start(String deviceUuid) {
        Intent intent = new Intent(context(), QuickLoginActivity.class)
                .putExtra("device_uuid", deviceUuid).putExtra("device_name", "Test Phone");
        QuickLoginActivity screen = Robolectric.buildActivity(QuickLoginActivity.class, intent).setup().get();
        ((TextView) screen.findViewById(R.id.txtStatus)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        return screen;
    }

    @Test
    public void registeredDeviceWithTheEmployeesFaceSignsInFromLoginAndOpensDashboard() throws Exception {
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        face();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView name = login.findViewById(R.id.txtQuickEmployeeName);
        waitUntil("the quick-login card", () -> name.isShown() && name.getText().toString().contains("Juan"));
        login.findViewById(R.id.btnQuickLogin).performClick();
        Intent quick = waitForStarted(login);
        QuickLoginActivity screen = Robolectric.buildActivity(QuickLoginActivity.class, quick).setup().get();

        assertEquals(DashboardActivity.class.getName(), waitForStarted(screen).getComponent().getClassName());
        assertEquals("EMP-0001", prefs().getString("employee_no", ""));
        assertEquals("Juan Dela Cruz", prefs().getString("employee_name", ""));
        assertEquals(DEVICE, prefs().getString("device_uuid", ""));
        assertFalse(prefs().getString("token", "").isEmpty());

        // The next start (not a fresh install) restores the employee session.
        new java.io.File(context().getNoBackupFilesDir(), "employee_app_installed.marker").createNewFile();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(DashboardActivity.class.getName(), waitForStarted(splash).getComponent().getClassName());
    }

    @Test
    public void refusedFaceAndUnregisteredDeviceShowTheServersMessage() {
        otherFace();
        start(DEVICE);
        waitUntil("the refusal", () -> shown.contains("Face not recognized. Please try again."));

        face();
        start("unregistered-device");
        waitUntil("the device message", () -> shown.contains("This device is not registered for quick login."));
    }
}
