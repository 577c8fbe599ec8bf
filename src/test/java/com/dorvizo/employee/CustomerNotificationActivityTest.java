/*
 * Checks the customer notification screen under Robolectric. After a customer logs in, the
 * activity fills notificationWrap from the server's data, and the two spinners narrow the rows.
 * Tapping a row or its open button starts the screen that the notification points to. Each test
 * builds the activity and waits for rows before driving views, then checks the next started
 * intent.
 */
package com.dorvizo.employee;

import static com.dorvizo.employee.CustomerDashboardActivityTest.text;
import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CustomerNotificationActivityTest extends AppTest {

    @Test
    public void listsFiltersAndOpensBills() {
        loginCustomer("CUST-0001");
        CustomerNotificationActivity screen = Robolectric.buildActivity(CustomerNotificationActivity.class).setup().get();
        LinearLayout list = screen.findViewById(R.id.notificationWrap);
        // CUST-0001 must have exactly two notifications before any filter is applied.
        waitUntil("notifications", () -> list.getChildCount() == 2);

        ((Spinner) screen.findViewById(R.id.spNotificationStatus)).setSelection(1); // UNREAD
        // Of the two rows only one stays. It must be the billing one, and its open button leads to
        // the bills screen.
        waitUntil("unread only", () -> list.getChildCount() == 1);
        assertEquals("BILLING", text(list.getChildAt(0), R.id.txtType));
        list.getChildAt(0).findViewById(R.id.btnOpen).performClick();
        assertEquals(CustomerBillsActivity.class.getName(), waitForStarted(screen).getComponent().getClassName());

        ((Spinner) screen.findViewById(R.id.spNotificationType)).setSelection(8); // PROMO
        // The filters combine. With unread still selected, the promo type leaves no row, so the
        // empty label shows instead of the list.
        waitUntil("no unread promo", () -> "No notifications found.".equals(text(screen, R.id.txtEmptyNotification)));
    }

    @Test
    public void faceResetNotificationOpensResetNotice() {
        loginCustomer("CUST-0002");
        CustomerNotificationActivity screen = Robolectric.buildActivity(CustomerNotificationActivity.class).setup().get();
        LinearLayout list = screen.findViewById(R.id.notificationWrap);
        waitUntil("notification", () -> list.getChildCount() == 1);

        // Here the row itself is clicked rather than an open button, and the face-reset notice is
        // the screen that starts.
        list.getChildAt(0).performClick();
        assertEquals(FaceResetNotificationActivity.class.getName(), waitForStarted(screen).getComponent().getClassName());
    }
}
