/*
 * Walks the forgot-password flow, whose steps share one action button and show their stage in the
 * title. The first test checks a wrong code, a reset, and that the customer can then log in with
 * the new password but not the old one. The second makes one email match a customer and an
 * employee, and checks that only the chosen account's password changes.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ForgotPasswordActivityTest extends AppTest {

    private ForgotPasswordActivity screen;

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void act(int field, String value) {
        ((EditText) screen.findViewById(field)).setText(value);
        screen.findViewById(R.id.btn_action).performClick();
    }

    private void waitForTitle(String title) {
        waitUntil(title, () -> text(R.id.txt_title).equals(title));
    }

    /**
     * Reads the code the server stored for the email, so the test can type the real one.
     */
    private String otp(String email) {
        return server.find("password_resets", "email", email).get("otp").getAsString();
    }

    @Test
    public void codeVerifiedAndNewPasswordSetThenItLogsIn() {
        screen = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();

        act(R.id.et_email, "ana.garcia@dorvizo.test");
        waitForTitle("Verify OTP");
        String otp = otp("ana.garcia@dorvizo.test");
        // Picks a code that must differ from the real one: 111111 if the stored code is 000000,
        // otherwise 000000.
        act(R.id.et_otp, otp.equals("000000") ? "111111" : "000000");
        waitUntil("the wrong code message", () -> text(R.id.txt_status).equals("Invalid OTP."));
        act(R.id.et_otp, otp);
        waitForTitle("Update Password");
        ((EditText) screen.findViewById(R.id.et_confirm_password)).setText("newpass1");
        act(R.id.et_password, "newpass1");
        waitForTitle("Password Updated");
        assertEquals("Customer password updated successfully.", text(R.id.txt_subtitle));

        LoginActivity login = LoginActivityTest.openLogin("phone-1");
        LoginActivityTest.signIn(login, "CUST-0001", "secret123");
        waitUntil("the old password refused", () -> LoginActivityTest.status(login).equals("Incorrect password."));
        LoginActivityTest.signIn(login, "CUST-0001", "newpass1");
        assertEquals(CustomerDashboardActivity.class.getName(), waitForStarted(login).getComponent().getClassName());
    }

    @Test
    public void emailOfSeveralAccountsAsksForTheAccountNumber() {
        // Giving CUST-0002 the email that EMP-0002 uses makes it match two accounts, which brings
        // up the account choice step.
        server.find("customers", "customer_no", "CUST-0002").addProperty("email", "maria.santos@dorvizo.test");
        screen = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();

        act(R.id.et_email, "maria.santos@dorvizo.test");
        waitForTitle("Select Account");
        // The account choice step reuses the email field to take the account number.
        act(R.id.et_email, "EMP-0002");
        waitForTitle("Verify OTP");
        act(R.id.et_otp, otp("maria.santos@dorvizo.test"));
        waitForTitle("Update Password");
        ((EditText) screen.findViewById(R.id.et_confirm_password)).setText("newpass2");
        act(R.id.et_password, "newpass2");
        waitForTitle("Password Updated");
        assertEquals("Employee password updated successfully.", text(R.id.txt_subtitle));
        assertEquals("newpass2", server.find("employees", "employee_no", "EMP-0002").get("password").getAsString());
        assertEquals("secret123", server.find("customers", "customer_no", "CUST-0002").get("password").getAsString());
    }
}
