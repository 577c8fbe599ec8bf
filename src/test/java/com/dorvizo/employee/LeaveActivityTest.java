/*
 * Exercises the leave filing form against the stub server. open logs in an employee and returns
 * once the reason spinner holds more than one entry, because fill always selects reason position
 * 2. fill sets the leave type, reason and both dates, then clicks submit. The tests then read the
 * latest toast, whether the screen is finishing, and the row the server stored for the request.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

public class LeaveActivityTest extends AppTest {

    private LeaveActivity open() {
        loginEmployee("EMP-0001");
        LeaveActivity leave = Robolectric.buildActivity(LeaveActivity.class).setup().get();
        waitUntil("the options", () -> ((Spinner) leave.findViewById(R.id.spReason)).getCount() > 1);
        return leave;
    }

    /**
     * type is a spinner position, and the reason is always position 2. Dates are ISO strings, as
     * LocalDate.toString gives them.
     */
    private static void fill(LeaveActivity leave, int type, String from, String to) {
        ((Spinner) leave.findViewById(R.id.spLeaveType)).setSelection(type);
        ((Spinner) leave.findViewById(R.id.spReason)).setSelection(2);
        ((EditText) leave.findViewById(R.id.etDateFrom)).setText(from);
        ((EditText) leave.findViewById(R.id.etDateTo)).setText(to);
        leave.findViewById(R.id.btnSubmitLeave).performClick();
    }

    @Test
    public void filesALeaveThatTheServerKeepsPending() {
        LeaveActivity leave = open();
        leave.findViewById(R.id.etDateFrom).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the picked date", () -> ((EditText) leave.findViewById(R.id.etDateFrom)).length() > 0);
        // Today to tomorrow counts two days, the total_days asserted below.
        fill(leave, 1, ((EditText) leave.findViewById(R.id.etDateFrom)).getText().toString(), LocalDate.now().plusDays(1).toString());

        waitUntil("the reply", leave::isFinishing);
        assertEquals("Leave request submitted.", ShadowToast.getTextOfLatestToast());
        // The stored row is looked up by the reference the test expects this new request to get.
        JsonObject stored = server.find("hr_requests", "reference_no", "LV-0004");
        assertEquals(LocalDate.now().toString(), stored.get("date_from").getAsString());
        assertEquals(2, stored.get("total_days").getAsInt());
        assertEquals("Medical check-up", stored.get("reason").getAsString());
        assertEquals("PENDING", stored.get("status").getAsString());
    }

    @Test
    public void checksDatesCreditsAndOptions() {
        LeaveActivity leave = open();
        String soon = LocalDate.now().plusDays(1).toString();
        // From three days out back to tomorrow puts to before from. The toast is read right after
        // the click, with no wait, so this check happens on the screen itself.
        fill(leave, 1, LocalDate.now().plusDays(3).toString(), soon);
        assertEquals("Date to cannot be earlier than date from.", ShadowToast.getTextOfLatestToast());

        // Type position 3 over five days, tomorrow to five days out. The refusal arrives later,
        // hence the wait, and the screen stays open afterwards.
        fill(leave, 3, soon, LocalDate.now().plusDays(5).toString());
        waitUntil("the refusal", () -> "Not enough Emergency Leave credits.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(leave.isFinishing());

        // With the reason list emptied, a freshly built screen reports that no reasons exist and
        // leaves submit disabled.
        server.list("leave_reasons").asList().clear();
        Button submit = Robolectric.buildActivity(LeaveActivity.class).setup().get().findViewById(R.id.btnSubmitLeave);
        waitUntil("the options", () -> "No leave reasons are available.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(submit.isEnabled());
    }
}
