/*
 * Tests sign-in on the login screen. openLogin sets the device id before building the screen and
 * returns once either the quick-login card or the password card is visible. signIn fills both
 * fields and clicks login, and status reads the status line the tests match against. The cases
 * cover a password login that stores a session and registers the device, the saved tenant URL used
 * as a fallback, error messages, and the quick-login card shown for known device ids.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

public class LoginActivityTest extends AppTest {

    static LoginActivity openLogin(String deviceUuid) {
        // ANDROID_ID has to be set before the screen is built, because which card shows up depends
        // on this id.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, deviceUuid);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitUntil("a login card", () -> login.findViewById(R.id.quickLoginCard).getVisibility() == View.VISIBLE
                || login.findViewById(R.id.passwordLoginCard).getVisibility() == View.VISIBLE);
        return login;
    }

    static void signIn(LoginActivity login, String loginKey, String password) {
        ((EditText) login.findViewById(R.id.et_username)).setText(loginKey);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    static String status(LoginActivity login) {
        return ((TextView) login.findViewById(R.id.txt_status)).getText().toString();
    }

    @Test
    public void passwordLoginStoresSessionRegistersDeviceAndOpensCustomerDashboard() {
        LoginActivity login = openLogin("phone-1");
        // An id with no registration leaves the quick-login card hidden.
        assertEquals(View.GONE, login.findViewById(R.id.quickLoginCard).getVisibility());

        signIn(login, "CUST-0001", "secret123");

        Intent next = waitForStarted(login);
        assertEquals(CustomerDashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("CUSTOMER", prefs().getString("login_type", ""));
        assertEquals("Ana Garcia", prefs().getString("customer_name", ""));
        assertEquals(server.baseUrl(), prefs().getString("tenant_base_url", ""));
        // The "-" default for token means an absent token cannot match an absent customer_token,
        // whose default is the empty string.
        assertEquals(prefs().getString("token", "-"), prefs().getString("customer_token", ""));
        // Device registration can finish after the next screen starts, so the test waits for the
        // server row for this id.
        waitUntil("the device registration", () -> server.find("registered_devices", "device_uuid", "phone-1") != null);
        assertEquals("CUST-0001", server.find("registered_devices", "device_uuid", "phone-1").get("customer_no").getAsString());
        assertNotNull(server.find("customers", "customer_no", "CUST-0001").get("fcm_token"));
    }

    @Test
    public void savedTenantServerIsUsedOnceTheProcessHasForgottenIt() throws Exception {
        String tenant = "http://127.0.0.1:" + server.port() + "/";
        prefs().edit().putString("tenant_base_url", tenant).commit();
        // Reflection clears the static tenantBaseUrl so getBaseUrl has to fall back to the saved
        // preference. The finally block clears it again so this value does not carry into later
        // tests.
        Field saved = ApiClient.class.getDeclaredField("tenantBaseUrl");
        saved.setAccessible(true);
        saved.set(null, null);
        try {
            assertEquals(tenant, ApiClient.getBaseUrl());
        } finally {
            saved.set(null, null);
        }
    }

    @Test
    public void emptyFieldsUnknownAccountAndWrongPasswordShowTheirMessages() {
        LoginActivity login = openLogin("phone-1");

        signIn(login, "CUST-0001", "");
        // An empty password is refused at once, with no wait.
        assertEquals("Please enter username and password.", status(login));

        signIn(login, "CUST-9999", "secret123");
        waitUntil("the unknown account message", () -> status(login).equals("Account not found."));

        signIn(login, "CUST-0001", "wrong-password");
        waitUntil("the wrong password message", () -> status(login).equals("Incorrect password."));
        // Failed logins store no token.
        assertEquals(null, prefs().getString("token", null));
    }

    @Test
    public void knownDeviceShowsQuickLoginCardForItsEmployeeOrCustomer() {
        // Each of these two ids is registered on the stub server to an employee or a customer.
        LoginActivity employee = openLogin("device-emp-0001");
        assertEquals(View.GONE, employee.findViewById(R.id.passwordLoginCard).getVisibility());
        assertEquals("Juan Dela Cruz", ((TextView) employee.findViewById(R.id.txtQuickEmployeeName)).getText().toString());
        assertEquals("EMP-0001", ((TextView) employee.findViewById(R.id.txtQuickEmployeeNo)).getText().toString());
        // Use password brings up the password card next to the quick-login one.
        employee.findViewById(R.id.txtUsePassword).performClick();
        assertEquals(View.VISIBLE, employee.findViewById(R.id.passwordLoginCard).getVisibility());

        LoginActivity customer = openLogin("device-cust-0001");
        assertEquals(View.VISIBLE, customer.findViewById(R.id.quickLoginCard).getVisibility());
        // The customer's name and number appear in the same views the employee card uses.
        assertEquals("Ana Garcia", ((TextView) customer.findViewById(R.id.txtQuickEmployeeName)).getText().toString());
        assertEquals("CUST-0001", ((TextView) customer.findViewById(R.id.txtQuickEmployeeNo)).getText().toString());
    }
}
