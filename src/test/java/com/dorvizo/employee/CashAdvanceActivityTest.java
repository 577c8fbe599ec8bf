/*
 * Tests the cash advance form for a signed-in employee. A request whose date comes from the picker
 * is stored by the stub server as PENDING with its amount parsed. Bad input is refused in this
 * order: missing reason, amount below the minimum, then the server's past-date rule. With no
 * reasons on the server, submit stays disabled. The static helpers open and fileToday are
 * package-visible so other tests can reuse them.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

public class CashAdvanceActivityTest extends AppTest {

    static CashAdvanceActivity open(String employeeNo) {
        loginEmployee(employeeNo);
        CashAdvanceActivity advance = Robolectric.buildActivity(CashAdvanceActivity.class).setup().get();
        // Submit becomes enabled only once the reasons have loaded, as the empty-reasons case
        // below shows.
        waitUntil("the reasons", () -> advance.findViewById(R.id.btnSubmitCashAdvance).isEnabled());
        return advance;
    }

    /** Files 1,500 for Medicine today, the date taken from the picker. */
    static void fileToday(CashAdvanceActivity advance) {
        advance.findViewById(R.id.etRequestDate).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the picked date", () -> ((EditText) advance.findViewById(R.id.etRequestDate)).length() > 0);
        ((EditText) advance.findViewById(R.id.etAmount)).setText("1,500");
        ((Spinner) advance.findViewById(R.id.spReason)).setSelection(2);
        advance.findViewById(R.id.btnSubmitCashAdvance).performClick();
        waitUntil("the reply", advance::isFinishing);
    }

    @Test
    public void filesTheRequest() {
        CashAdvanceActivity advance = open("EMP-0001");
        fileToday(advance);

        assertEquals("Cash advance request submitted.", ShadowToast.getTextOfLatestToast());
        // The new request is looked up by the reference number the server gives it, CA-0004 with
        // the seeded data.
        JsonObject stored = server.find("hr_requests", "reference_no", "CA-0004");
        // Proves that the date taken from the picker is the one submitted.
        assertEquals(LocalDate.now().toString(), stored.get("request_date").getAsString());
        assertEquals(1500.0, stored.get("amount").getAsDouble(), 0);
        assertEquals("PENDING", stored.get("status").getAsString());
    }

    @Test
    public void checksReasonAmountDateAndReasons() {
        CashAdvanceActivity advance = open("EMP-0001");
        EditText date = advance.findViewById(R.id.etRequestDate);
        EditText amount = advance.findViewById(R.id.etAmount);
        // Yesterday is typed straight into the field, so the local checks pass and only the server
        // refuses it.
        date.setText(LocalDate.now().minusDays(1).toString());
        amount.setText("99.99");
        advance.findViewById(R.id.btnSubmitCashAdvance).performClick();
        // The reason check runs before the amount check, so only the reason message appears even
        // though 99.99 is also invalid.
        assertEquals("Please select reason.", ShadowToast.getTextOfLatestToast());

        ((Spinner) advance.findViewById(R.id.spReason)).setSelection(1);
        advance.findViewById(R.id.btnSubmitCashAdvance).performClick();
        // The amount error is set on the field itself, not shown as a toast.
        assertEquals("Minimum cash advance is 100", amount.getError().toString());

        // 100 passes, so the minimum is inclusive.
        amount.setText("100");
        advance.findViewById(R.id.btnSubmitCashAdvance).performClick();
        // The refusal comes back from the server as a toast, and the form stays open so the user
        // can correct the date.
        waitUntil("the refusal", () -> "The request date cannot be in the past.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(advance.isFinishing());

        // Empties the server's reason list, then builds a second screen that loads from it.
        server.list("cash_advance_reasons").asList().clear();
        CashAdvanceActivity empty = Robolectric.buildActivity(CashAdvanceActivity.class).setup().get();
        waitUntil("the form", () -> "No cash advance reasons are available.".equals(ShadowToast.getTextOfLatestToast()));
        // With no reasons loaded, the button is never enabled.
        assertFalse(empty.findViewById(R.id.btnSubmitCashAdvance).isEnabled());
    }
}
