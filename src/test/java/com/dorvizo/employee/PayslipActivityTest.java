/*
 * Exercises the payslip screen. The period spinner fills from the server, the selected period
 * fills the summary fields, the view button hands the payslip id to the detail screen, and the
 * download button goes through the detail screen to save a PNG through MediaStore. Each test signs
 * in or plants a token first, launches with start(), and waits for the spinner count before
 * acting, because the list arrives after setup.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

public class PayslipActivityTest extends AppTest {

    /**
     * Creates, starts and resumes the screen with no extras, so the session set up before the call
     * decides what the screen loads.
     */
    private PayslipActivity start() {
        return Robolectric.buildActivity(PayslipActivity.class).setup().get();
    }

    @Test
    public void periodsFillTheSummaryAndViewOpensTheDetail() {
        loginEmployee("EMP-0001");
        PayslipActivity screen = start();
        Spinner periods = screen.findViewById(R.id.spPayrollPeriod);
        // EMP-0001 has three entries. The default selection, position 0, is the latest period, and
        // its net pay and deductions are shown with the peso sign and thousands grouping.
        waitUntil("the periods", () -> periods.getCount() == 3);

        assertEquals("2026-11-16 to 2026-11-30", periods.getSelectedItem());
        assertEquals("₱ 9,670.40", ((TextView) screen.findViewById(R.id.txtNetPay)).getText().toString());
        assertEquals("₱ 2,645.50", ((TextView) screen.findViewById(R.id.txtDeductions)).getText().toString());
        screen.findViewById(R.id.btnViewPayslip).performClick();
        Intent detail = waitForStarted(screen);
        assertEquals(PayslipDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives the selected payslip's id, 102, as the int extra payslip_id.
        // A 0 here would mean the extra was missing.
        assertEquals(102, detail.getIntExtra("payslip_id", 0));
    }

    @Test
    public void downloadSavesThePayslipToPictures() {
        loginEmployee("EMP-0001");
        PayslipActivity screen = start();
        Spinner periods = screen.findViewById(R.id.spPayrollPeriod);
        waitUntil("the periods", () -> periods.getCount() == 3);
        // Selecting position 2 reloads the summary. Waiting for that period's payout date confirms
        // the switch happened before the download is pressed.
        periods.setSelection(2);
        waitUntil("the second period", () -> ((TextView) screen.findViewById(R.id.txtPayoutDate)).getText().toString().equals("2026-11-20"));

        screen.findViewById(R.id.btnDownloadPayslip).performClick();
        // The stream is registered before the detail screen that does the saving is built, so the
        // save lands in it.
        ByteArrayOutputStream png = expectSavedImage();
        // Download only opens the detail screen. Building that screen from the started intent lets
        // it render the payslip and save it.
        Robolectric.buildActivity(PayslipDetailActivity.class, waitForStarted(screen)).setup();
        waitUntil("the save", () -> "Payslip saved to Pictures/DorviZo".equals(ShadowToast.getTextOfLatestToast()));

        // The saved PNG decodes at 1200 px wide, the width the detail screen renders at, and the
        // insert records Pictures/DorviZo as its relative path.
        assertEquals(1200, BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size()).getWidth());
        assertEquals("Pictures/DorviZo", shadowOf(context().getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    }

    /** Where the stand-in content resolver puts the next MediaStore image. */
    static ByteArrayOutputStream expectSavedImage() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Robolectric's content resolver shadow hands this stream to whoever opens an output
        // stream on this URI. The /1 matches the first image inserted in a test, so each test
        // should save only once.
        shadowOf(context().getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), out);
        return out;
    }

    @Test
    public void noPayslipsLeavesNothingToView() {
        loginEmployee("EMP-0003");
        PayslipActivity screen = start();
        Spinner periods = screen.findViewById(R.id.spPayrollPeriod);
        // With no payslips for EMP-0003, the spinner still holds one entry and the status shows
        // N/A. The view click then finds no period and shows a toast instead of starting a screen.
        waitUntil("the empty list", () -> periods.getCount() == 1);

        assertEquals("N/A", ((TextView) screen.findViewById(R.id.txtStatus)).getText().toString());
        screen.findViewById(R.id.btnViewPayslip).performClick();
        assertEquals("Please select payroll period.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownSessionShowsTheServerMessage() {
        // With an unknown token, this screen shows the server's error text as a toast, unlike the
        // payroll screen's fixed message.
        prefs().edit().putString("token", "stale").commit();
        start();
        waitUntil("the 401 message", () -> "Unauthenticated.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
