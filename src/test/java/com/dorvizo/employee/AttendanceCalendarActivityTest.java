/*
 * Checks that the attendance calendar draws the signed-in employee's marks for the month picked in
 * its spinner. A PRESENT record seeded for today must show green in the rendered image, and
 * another month must not. The check reads the pixel colours of the bitmap the screen sets on its
 * ImageView.
 */
package com.dorvizo.employee;

import static com.dorvizo.stubserver.StubServer.obj;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.LocalDate;

public class AttendanceCalendarActivityTest extends AppTest {

    @Test
    public void monthSpinnerFetchesThatMonthsMarks() {
        LocalDate today = LocalDate.now();
        // Seeded before login and before the screen's first fetch, so the very first image already
        // holds today's green mark.
        server.list("attendance").add(obj("employee_no", "EMP-0001", "date", today.toString(),
                "time_in", "07:55:00", "status", "PRESENT"));
        loginEmployee("EMP-0001");
        AttendanceCalendarActivity calendar = Robolectric.buildActivity(AttendanceCalendarActivity.class).setup().get();
        ImageView image = calendar.findViewById(R.id.imgAttendanceCalendar);
        TextView message = calendar.findViewById(R.id.txtMessage);

        // The drawable only appears once the reply has been drawn. An empty message means the
        // screen showed no error text.
        waitUntil("this month", () -> image.getDrawable() != null);
        assertEquals("", message.getText().toString());
        assertTrue(hasGreen(image));

        // For a month value m from 1 to 12 this gives a position from 0 to 11, six away from m-1,
        // so it never equals m-1. For June (6) it is 11. Only today's date was seeded, so any
        // other month has no PRESENT mark.
        int otherMonth = (today.getMonthValue() + 5) % 12;
        ((Spinner) calendar.findViewById(R.id.spMonth)).setSelection(otherMonth);
        // Both conditions are needed: an image must be set and no error text shown before the
        // missing green can be trusted.
        waitUntil("the other month", () -> image.getDrawable() != null && message.getText().length() == 0);
        assertFalse(hasGreen(image));
    }

    /** Whether a PRESENT mark (green text) is drawn. */
    private static boolean hasGreen(ImageView image) {
        // Assumes the screen sets a BitmapDrawable and scans every pixel, stopping at the first
        // green one.
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int c = bitmap.getPixel(x, y);
                // Green must beat red by more than 50 and blue by more than 30. For example,
                // (40,160,60) passes because 160 > 90 on both checks, while grey (128,128,128)
                // fails.
                if (Color.green(c) > Color.red(c) + 50 && Color.green(c) > Color.blue(c) + 30) return true;
            }
        }
        return false;
    }
}
