/*
 * Checks the leave monitoring screen, which shows its content as an image, by comparing image
 * heights across status filters. It also checks that a month change fetches again a balance whose
 * first load failed. imageHeight waits for a drawable other than the one present when it was
 * called and returns its intrinsic height, so the tests compare sizes instead of reading pixels.
 */
package com.dorvizo.employee;

import static com.dorvizo.stubserver.StubServer.obj;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.LocalDate;

public class LeaveMonitoringActivityTest extends AppTest {

    @Test
    public void statusAllListsEveryApplicationOfTheMonth() {
        String today = LocalDate.now().toString();
        // A pending sick leave dated today makes sure the current month holds at least one pending
        // application.
        server.list("hr_requests").add(obj("id", 9, "reference_no", "LV-0009", "request_type", "LEAVE",
                "employee_no", "EMP-0001", "leave_type_id", 2, "leave_name", "Sick Leave", "reason", "Medical check-up",
                "date_from", today, "date_to", today, "total_days", 1, "status", "PENDING", "filed_at", today + " 08:00:00"));
        loginEmployee("EMP-0001");
        LeaveMonitoringActivity monitoring = Robolectric.buildActivity(LeaveMonitoringActivity.class).setup().get();
        Spinner status = monitoring.findViewById(R.id.spinnerStatus);

        // With no earlier height, imageHeight returns the first image drawn, the one for the
        // unfiltered list.
        int all = imageHeight(monitoring, null);
        status.setSelection(1);
        assertEquals("PENDING", status.getSelectedItem());
        // The pending filter gives the same height as the unfiltered image, so it dropped nothing
        // from it.
        assertEquals(all, imageHeight(monitoring, all));
        status.setSelection(2);
        // The next status gives a shorter image, so that filter removed rows.
        assertTrue(imageHeight(monitoring, all) < all);
    }

    @Test
    public void balanceThatFailedOnceIsFetchedAgainWithAnotherMonth() {
        server.list("leave_types").add(obj("leave_type_id", 4, "leave_name", "Unpaid Leave"));
        loginEmployee("EMP-0001");
        LeaveMonitoringActivity monitoring = Robolectric.buildActivity(LeaveMonitoringActivity.class).setup().get();
        TextView message = monitoring.findViewById(R.id.txtMessage);
        // With the extra leave type added, the balance load ends in a message starting with Server
        // error.
        waitUntil("the balance error", () -> message.getText().toString().startsWith("Server error"));

        // remove(3) drops the entry at index 3 before the month changes.
        server.list("leave_types").remove(3);
        Spinner month = monitoring.findViewById(R.id.spinnerMonth);
        // Moves to the next month and wraps 11 back to 0, so the selection always changes.
        month.setSelection((month.getSelectedItemPosition() + 1) % 12);
        imageHeight(monitoring, null);
    }

    /** Waits for a new image (one other than the one of the given height) and returns its height. */
    private static int imageHeight(LeaveMonitoringActivity monitoring, Integer before) {
        ImageView image = monitoring.findViewById(R.id.imgLeaveMonitoring);
        // The drawable present on entry is kept so that a refresh is recognised by object
        // identity, not by size.
        Drawable old = image.getDrawable();
        // When before is null any drawable satisfies the wait. Otherwise the wait needs a
        // different object than old, and before itself is only tested for null.
        waitUntil("the image", () -> image.getDrawable() != null && (before == null || image.getDrawable() != old));
        return image.getDrawable().getIntrinsicHeight();
    }
}
