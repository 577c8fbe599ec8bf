/*
 * Launches the payslip detail screen directly with a payslip_id extra. It checks that the screen
 * renders and saves the payslip image, and that a payslip belonging to another employee is refused
 * with a toast. It reuses expectSavedImage from PayslipActivityTest to capture the PNG written
 * through MediaStore.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

public class PayslipDetailActivityTest extends AppTest {

    private PayslipDetailActivity start(int id) {
        // The id goes in as an int extra, the same way PayslipActivity starts this screen.
        Intent intent = new Intent(context(), PayslipDetailActivity.class).putExtra("payslip_id", id);
        return Robolectric.buildActivity(PayslipDetailActivity.class, intent).setup().get();
    }

    @Test
    public void rendersThePayslipAndSavesIt() {
        loginEmployee("EMP-0001");
        PayslipDetailActivity screen = start(102);
        ImageView image = screen.findViewById(R.id.imgPayslip);
        waitUntil("the payslip image", () -> image.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(1200, bitmap.getWidth());

        // The stream is registered before the click. The toast is asserted right after the click
        // with no wait, so the save finishes within the click.
        ByteArrayOutputStream png = PayslipActivityTest.expectSavedImage();
        screen.findViewById(R.id.btnDownloadPayslip).performClick();
        assertEquals("Payslip saved to Pictures/DorviZo", ShadowToast.getTextOfLatestToast());
        // Equal heights show that the file holds the whole rendered bitmap, not a cropped one.
        assertEquals(bitmap.getHeight(), android.graphics.BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size()).getHeight());
    }

    @Test
    public void anotherEmployeesPayslipIsNotFound() {
        loginEmployee("EMP-0001");
        // Payslip 201 belongs to another employee, and the screen shows the not-found response as
        // a toast.
        start(201);
        waitUntil("the message", () -> "Payslip not found.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
