/*
 * Tests the daily time record list. For EMP-0001 it shows four attendance rows, newest first, each
 * with time-in, late and overtime minutes and a status. For EMP-0002 it shows a toast because
 * there are no records.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DtrActivityTest extends AppTest {

    @Test
    public void listsTheAttendanceRecordsNewestFirst() {
        loginEmployee("EMP-0001");
        RecyclerView list = Robolectric.buildActivity(DtrActivity.class).setup().get().findViewById(R.id.rvDtr);

        // The wait is on the adapter count because rows load after the activity is built.
        waitUntil("the rows", () -> list.getAdapter().getItemCount() == 4);
        // Lays out every row, as a tall enough screen would.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        list.layout(0, 0, 800, list.getMeasuredHeight());
        // Row 0 holds the latest date and row 2 an earlier one, which checks the descending order.
        // Row 2's 08:17:05 time-in comes with 17 late minutes and LATE status.
        assertEquals("2026-12-01", text(list, 0, R.id.txtDate));
        assertEquals("2026-11-24", text(list, 2, R.id.txtDate));
        assertEquals("08:17:05", text(list, 2, R.id.txtTimeIn));
        assertEquals("17 mins", text(list, 2, R.id.txtLate));
        assertEquals("90 mins", text(list, 2, R.id.txtOt));
        assertEquals("LATE", text(list, 2, R.id.txtStatus));
    }

    @Test
    public void noRecordsSaysSo() {
        loginEmployee("EMP-0002");
        Robolectric.buildActivity(DtrActivity.class).setup();

        waitUntil("the toast", () -> "No DTR records found.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * getChildAt counts laid-out child views, not adapter positions. It matches row numbers only
     * because every row was laid out from the top.
     */
    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
