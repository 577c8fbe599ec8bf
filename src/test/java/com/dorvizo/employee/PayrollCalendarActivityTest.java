/*
 * Draws the payroll calendar, switches to December and checks the bitmap for the holiday, pay day
 * and cut-off colours. The month is changed away and then back so that December is always a real
 * change that triggers a new draw. has scans every pixel for a close colour match.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PayrollCalendarActivityTest extends AppTest {

    @Test
    public void decemberMarksChristmasPayDaysAndCutOffs() {
        loginEmployee("EMP-0001");
        PayrollCalendarActivity screen = Robolectric.buildActivity(PayrollCalendarActivity.class).setup().get();
        ImageView image = screen.findViewById(R.id.imgPayrollCalendar);
        TextView message = screen.findViewById(R.id.txtMessage);
        waitUntil("this month's calendar", () -> image.getDrawable() != null);

        Spinner month = screen.findViewById(R.id.spMonth);
        // Picks November when December is already selected and December otherwise, so the later
        // selection of 11 always draws again.
        month.setSelection(month.getSelectedItemPosition() == 11 ? 10 : 11);
        // A drawable with an empty message is taken as a month drawn without error.
        waitUntil("the other month's calendar", () -> image.getDrawable() != null && message.getText().length() == 0);
        month.setSelection(11);
        waitUntil("December", () -> image.getDrawable() != null && message.getText().length() == 0);

        Bitmap calendar = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The calendar image is drawn 1200 pixels wide.
        assertEquals(1200, calendar.getWidth());
        assertTrue("a regular holiday mark", has(calendar, Color.rgb(220, 38, 38)));
        assertTrue("a pay day mark", has(calendar, Color.rgb(37, 99, 235)));
        assertTrue("a cut-off mark", has(calendar, Color.rgb(124, 58, 237)));
    }

    /** Whether some pixel is (nearly) the colour: marks are drawn as anti-aliased text. */
    static boolean has(Bitmap bitmap, int colour) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int p : pixels) {
            // The sum of absolute channel differences must be under 12, and alpha is ignored:
            // rgb(218, 40, 37) against (220, 38, 38) differs by 2 + 2 + 1 = 5 and matches.
            if (Math.abs(Color.red(p) - Color.red(colour)) + Math.abs(Color.green(p) - Color.green(colour))
                    + Math.abs(Color.blue(p) - Color.blue(colour)) < 12) {
                return true;
            }
        }
        return false;
    }
}
