/*
 * Tests the employee dashboard: its greeting, today's attendance and latest net pay, and where
 * each menu and nav item leads. It also covers which modules are gated by kind of employee, the
 * permission and location checks before time-in, time-out and face capture, session expiry,
 * messaging-token sync and logout. open logs in and waits for the greeting. opened clicks a view
 * and reports the activity it launched, and dialogMessage reads the latest alert. Attendance rows
 * are added to the server list before the activity is built, so the first load sees them.
 */
package com.dorvizo.employee;

import static com.dorvizo.stubserver.StubServer.obj;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;

public class DashboardActivityTest extends AppTest {

    /**
     * Logs in and then builds the activity. It returns only once the greeting starts with "Hi,",
     * which the tests take as the dashboard data having arrived.
     */
    private DashboardActivity open(String employeeNo) {
        loginEmployee(employeeNo);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitUntil("the dashboard", () -> text(dashboard, R.id.txtStaffName).startsWith("Hi,"));
        return dashboard;
    }

    private static String text(DashboardActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Holds the last intent found by opened so a test can read its extras, as the time-out check
     * does with attendance_action and longitude.
     */
    private Intent next;

    /**
     * Returns a short class name such as ".LeaveActivity". It returns null when the click started
     * no intent with a component, for example when a dialog, toast or permission prompt appears
     * instead.
     */
    private String opened(DashboardActivity dashboard, int id) {
        dashboard.findViewById(id).performClick();
        // Permission requests start intents with no component.
        while ((next = shadowOf(dashboard).getNextStartedActivity()) != null && next.getComponent() == null) ;
        return next == null ? null : next.getComponent().getShortClassName();
    }

    @Test
    public void showsSummaryAndEachItemOpensItsScreen() {
        // Today's PRESENT record for EMP-0001 has a time-in but no time-out, which the status line
        // shows as "Time Out: -".
        server.list("attendance").add(obj("employee_no", "EMP-0001", "date", LocalDate.now().toString(),
                "time_in", "07:59:00", "status", "PRESENT"));
        DashboardActivity dashboard = open("EMP-0001");

        assertEquals("Hi, Juan 👋", text(dashboard, R.id.txtStaffName));
        assertEquals("PRESENT", text(dashboard, R.id.txtLeadName));
        assertEquals("Time In: 07:59:00 | Time Out: -", text(dashboard, R.id.txtLeadStatus));
        assertEquals("Net Pay: ₱ 9,670.40", text(dashboard, R.id.txtReceiverLatest));

        // items and screens are parallel arrays: items[i] is the clicked view and screens[i] the
        // expected Activity name without its suffix, so both must keep the same length and order.
        int[] items = {R.id.menuLeave, R.id.menuOvertime, R.id.menuLoan, R.id.menuDtr, R.id.menuProfile,
                R.id.menuCashAdvance, R.id.menuPayslip, R.id.menuMore, R.id.navHome, R.id.navAttendance};
        String[] screens = {"Leave", "Overtime", "Loan", "Dtr", "Profile", "CashAdvance", "Payslip", "More",
                "EmployeeAgentDashboard", "AttendanceCalendar"};
        for (int i = 0; i < items.length; i++) {
            assertEquals("." + screens[i] + "Activity", opened(dashboard, items[i]));
        }
        // For EMP-0001 the navPayslip slot reads Tech and opens the technician dashboard, while
        // the CRM dialer is refused with the office-only message. officeStaffGetCrmButNotTech
        // checks the reverse for EMP-0002.
        assertEquals("Tech", text(dashboard, R.id.navPayslip));
        assertEquals(".TechnicianDashboardActivity", opened(dashboard, R.id.navPayslip));
        assertNull(opened(dashboard, R.id.navCrmDialer));
        assertEquals("This module is available for office employees only.", dialogMessage());
    }

    @Test
    public void officeStaffGetCrmButNotTech() {
        DashboardActivity dashboard = open("EMP-0002");

        // EMP-0002 has no attendance row for today, hence "No time-in yet".
        assertEquals("No time-in yet", text(dashboard, R.id.txtLeadName));
        assertEquals("Net Pay: ₱ 7,209.09", text(dashboard, R.id.txtReceiverLatest));
        assertEquals(".CrmDialerActivity", opened(dashboard, R.id.navCrmDialer));
        assertNull(opened(dashboard, R.id.navPayslip));
        assertEquals("Office-based employees are not allowed to access this module.", dialogMessage());
    }

    @Test
    public void timeInOutAndFaceNeedTheirPermissionsAndALocation() {
        DashboardActivity dashboard = open("EMP-0001");
        Application app = (Application) context();

        // Without location and camera permission, neither time-in nor face capture opens a screen.
        assertNull(opened(dashboard, R.id.btnTimeIn));
        assertNull(opened(dashboard, R.id.navFace));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        // Permissions alone are not enough: with no location fix, time-in shows a toast instead of
        // opening a screen.
        assertNull(opened(dashboard, R.id.btnTimeIn));
        assertEquals("Getting location. Please try again in a few seconds.", ShadowToast.getTextOfLatestToast());

        // Once fixAt supplies a location, time-out goes to face verification, carrying the action
        // and the coordinates as extras.
        fixAt(14.5995, 120.9842);
        assertEquals(".FaceVerifyActivity", opened(dashboard, R.id.btnTimeOut));
        assertEquals("time-out", next.getStringExtra("attendance_action"));
        assertEquals(120.9842, next.getDoubleExtra("longitude", 0), 1e-9);
        assertEquals(".FaceLivenessActivity", opened(dashboard, R.id.navFace));
    }

    @Test
    public void unknownSessionLogsOut() {
        // A token the server does not recognise, stored with a name, so the activity starts as if
        // a session existed.
        prefs().edit().putString("token", "expired-token").putString("employee_name", "Juan").commit();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();

        waitForStarted(dashboard, LoginActivity.class);
        // On the way to login the dashboard must drop the stored token.
        assertFalse(prefs().contains("token"));
    }

    @Test
    public void sendsTheMessagingTokenOnceTheDashboardLoads() {
        // Marks the messaging token as not yet synced. The dashboard clears the flag after
        // sending, and the server's employee row must then hold the same token that
        // FirebaseMessaging returns.
        prefs().edit().putBoolean("fcm_token_pending_sync", true).commit();
        open("EMP-0001");

        waitUntil("the token sync", () -> !prefs().getBoolean("fcm_token_pending_sync", true));
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(),
                server.find("employees", "employee_no", "EMP-0001").get("fcm_token").getAsString());
    }

    @Test
    public void settingsLogoutEndsTheServerSession() throws Exception {
        DashboardActivity dashboard = open("EMP-0001");
        String token = prefs().getString("token", "");
        // showSettingsDialog is private, so it is reached through reflection. Renaming the method
        // breaks this test at runtime, not at compile time.
        Method settings = DashboardActivity.class.getDeclaredMethod("showSettingsDialog");
        settings.setAccessible(true);
        settings.invoke(dashboard);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        waitForStarted(dashboard, LoginActivity.class);
        // A raw call to the dashboard endpoint with the old token. The 401 proves that logout
        // ended the session on the server as well as on the device.
        HttpURLConnection call = (HttpURLConnection) new URL(server.baseUrl() + "api/mobile/dashboard").openConnection();
        call.setRequestProperty("Authorization", "Bearer " + token);
        assertEquals(401, call.getResponseCode());
    }

    /**
     * Reads the message view of the most recent dialog, cast to the AndroidX AlertDialog that the
     * gating prompts use.
     */
    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
