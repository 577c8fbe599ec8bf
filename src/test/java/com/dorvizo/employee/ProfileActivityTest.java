/*
 * Checks that, once the profile data arrives for a signed-in employee, the profile screen draws it
 * into a bitmap 1200 px wide.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProfileActivityTest extends AppTest {

    @Test
    public void drawsTheProfileIntoTheImage() {
        loginEmployee("EMP-0001");
        ImageView image = Robolectric.buildActivity(ProfileActivity.class).setup().get().findViewById(R.id.imgEmployeeProfile);

        waitUntil("the profile image", () -> image.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(1200, bitmap.getWidth());
        // The height depends on the content drawn, so only a lower bound is checked.
        assertTrue(bitmap.getHeight() > 100);
    }
}
