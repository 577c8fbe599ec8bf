/*
 * Opens the employment information screen for two employees. EMP-0001's profile is drawn as an
 * image 1200 pixels wide, while EMP-0003, who has no record, sees the server's message instead.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EmploymentInformationActivityTest extends AppTest {

    @Test
    public void drawsTheEmploymentProfile() {
        loginEmployee("EMP-0001");
        EmploymentInformationActivity screen = Robolectric.buildActivity(EmploymentInformationActivity.class).setup().get();
        ImageView image = screen.findViewById(R.id.imgEmploymentInformation);
        // The image is set asynchronously, so the test waits for a drawable before reading its
        // width.
        waitUntil("the employment image", () -> image.getDrawable() != null);

        assertEquals(1200, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void employeeWithoutRecordSeesTheServerMessage() {
        loginEmployee("EMP-0003");
        EmploymentInformationActivity screen = Robolectric.buildActivity(EmploymentInformationActivity.class).setup().get();
        TextView message = screen.findViewById(R.id.txtMessage);
        waitUntil("the message", () -> message.getText().toString().equals("No employment information yet."));
    }
}
