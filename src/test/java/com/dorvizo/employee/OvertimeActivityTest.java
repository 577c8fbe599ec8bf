/*
 * Tests the overtime form with a signed slip photo. open waits until submit is enabled, taking
 * that as the sign that reasons have loaded, then fills today's date, 17:00 to 20:30 and reason
 * position 2, leaving the slip to each test. chooseSlip opens the source dialog and returns the
 * camera or gallery intent. The tests feed a photo back through receiveResult and check the stored
 * hours and slip, the validation messages, a result that arrives after recreation, and an empty
 * reason list.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.LocalDate;

public class OvertimeActivityTest extends AppTest {

    /**
     * Bytes written as the slip photo. Only their count, seven, is compared with what the server
     * stores.
     */
    private static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    private OvertimeActivity open() {
        loginEmployee("EMP-0001");
        OvertimeActivity overtime = Robolectric.buildActivity(OvertimeActivity.class).setup().get();
        waitUntil("the reasons", () -> overtime.findViewById(R.id.btnSubmitOt).isEnabled());
        ((EditText) overtime.findViewById(R.id.etOtDate)).setText(LocalDate.now().toString());
        ((EditText) overtime.findViewById(R.id.etTimeStart)).setText("17:00");
        ((EditText) overtime.findViewById(R.id.etTimeEnd)).setText("20:30");
        ((Spinner) overtime.findViewById(R.id.spReason)).setSelection(2);
        return overtime;
    }

    /** Picks "Take Photo" (0) or "Choose from Gallery" (1) and returns the intent it starts. */
    private static Intent chooseSlip(OvertimeActivity overtime, int source) {
        overtime.findViewById(R.id.btnSelectOtSlip).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, source, source);
        return shadowOf(overtime).getNextStartedActivity();
    }

    @Test
    public void filesTheRequestWithACameraPhotoOfTheSlip() throws Exception {
        OvertimeActivity overtime = open();
        Intent camera = chooseSlip(overtime, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera gets a content URI under the app's provider authority as its output. The test
        // writes the photo through that URI, then reports RESULT_OK with no data, since the image
        // is read from the URI.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.dorvizo.employee.provider", output.getAuthority());
        try (OutputStream out = context().getContentResolver().openOutputStream(output)) {
            out.write(PHOTO);
        }
        shadowOf(overtime).receiveResult(camera, Activity.RESULT_OK, null);

        overtime.findViewById(R.id.btnSubmitOt).performClick();
        waitUntil("the reply", overtime::isFinishing);
        assertEquals("Overtime request submitted.", ShadowToast.getTextOfLatestToast());
        JsonObject stored = server.find("hr_requests", "reference_no", "OT-0004");
        assertEquals("Network outage repair", stored.get("reason").getAsString());
        // 17:00 to 20:30 is 3.5 hours.
        assertEquals(3.5, stored.get("total_hours").getAsDouble(), 0);
        // The slip is sent as Base64, and decoding it gives back the seven bytes.
        assertEquals(PHOTO.length, java.util.Base64.getDecoder().decode(stored.get("slip_image").getAsString()).length);
    }

    @Test
    public void cameraPhotoIsSelectedWhenTheScreenIsRecreatedMeanwhile() throws Exception {
        loginEmployee("EMP-0001");
        ActivityController<OvertimeActivity> controller = Robolectric.buildActivity(OvertimeActivity.class).setup();
        Intent camera = chooseSlip(controller.get(), 0);
        try (OutputStream out = context().getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(PHOTO);
        }
        // Recreating between the camera start and its result means the new instance must still
        // know the output URI to mark the slip as selected.
        controller.recreate();
        shadowOf(controller.get()).receiveResult(camera, Activity.RESULT_OK, null);

        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.tvOtSlipSelected).getVisibility());
    }

    @Test
    public void checksTimesSlipAndReasonsAndTakesAGalleryPhoto() throws Exception {
        OvertimeActivity overtime = open();
        overtime.findViewById(R.id.btnSubmitOt).performClick();
        // Times are valid and no slip is set, so the slip message appears.
        assertEquals("Please add the signed overtime slip.", ShadowToast.getTextOfLatestToast());
        ((EditText) overtime.findViewById(R.id.etTimeEnd)).setText("17:00");
        overtime.findViewById(R.id.btnSubmitOt).performClick();
        // The slip is still missing, yet the message is about the times, so equal times are
        // checked before the slip.
        assertEquals("Time start and time end cannot be the same.", ShadowToast.getTextOfLatestToast());

        ((EditText) overtime.findViewById(R.id.etTimeEnd)).setText("01:00");
        Intent gallery = chooseSlip(overtime, 1);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File picked = new File(context().getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), PHOTO);
        // The gallery result returns a file URI in the cache directory as its data.
        shadowOf(overtime).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        overtime.findViewById(R.id.btnSubmitOt).performClick();
        waitUntil("the reply", overtime::isFinishing);
        assertEquals(8.0, server.find("hr_requests", "reference_no", "OT-0004").get("total_hours").getAsDouble(), 0);

        // With no reasons on the server, a new form shows a toast and keeps submit disabled.
        server.list("overtime_reasons").asList().clear();
        OvertimeActivity empty = Robolectric.buildActivity(OvertimeActivity.class).setup().get();
        waitUntil("the form", () -> "No overtime reasons are available.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(empty.findViewById(R.id.btnSubmitOt).isEnabled());
    }
}
