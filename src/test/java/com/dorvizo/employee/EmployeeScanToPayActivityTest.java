/*
 * Covers the employee scan-to-pay screen. A camera scan of another employee's QR must open send
 * money locked to that recipient, and unsupported or own QRs must be refused with a toast. A
 * gallery scan still waiting on the server when the screen resumes must win over what the camera
 * sees. The camera reads the image whose path is in the camera.picture system property.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class EmployeeScanToPayActivityTest extends WalletScreenTest {

    @After
    public void blankCamera() {
        System.clearProperty("camera.picture");
    }

    @Test
    public void cameraEmployeeQrOpensSendMoneyLockedToThatEmployee() throws Exception {
        loginEmployee("EMP-0001");
        shadowOf((Application) context()).grantPermissions(Manifest.permission.CAMERA);
        System.setProperty("camera.picture", qrPng("OCTAPAY|EMPLOYEE|V1|EMP-0002").getPath());
        EmployeeScanToPayActivity scanner = Robolectric.buildActivity(EmployeeScanToPayActivity.class).setup().get();

        Intent next = waitForStarted(scanner);
        assertEquals(EmployeeSendMoneyActivity.class.getName(), next.getComponent().getClassName());
        // The extras carry the resolved recipient: scan_to_pay set, its id, number and name, and a
        // non-empty payment token.
        assertTrue(next.getBooleanExtra("scan_to_pay", false));
        assertEquals(2, next.getIntExtra("recipient_employee_id", 0));
        assertEquals("EMP-0002", next.getStringExtra("recipient_employee_no"));
        assertEquals("Maria Santos", next.getStringExtra("recipient_name"));
        assertFalse(next.getStringExtra("payment_token").isEmpty());
    }

    @Test
    public void unsupportedAndOwnQrAreRefused() throws Exception {
        loginEmployee("EMP-0001");
        scanFromGallery("https://example.com/not-octa");
        waitUntil("the refusal", () -> "Unsupported OCTA QR.".equals(ShadowToast.getTextOfLatestToast()));

        EmployeeScanToPayActivity own = scanFromGallery("OCTAPAY|EMPLOYEE|V1|EMP-0001");
        waitUntil("the own-QR refusal", () -> "You cannot pay your own QR code.".equals(ShadowToast.getTextOfLatestToast()));
        // No started activity shows the own-QR scan stops at the toast.
        assertEquals(null, shadowOf(own).getNextStartedActivity());
    }

    @Test
    public void aGalleryScanStillRunningAtResumeKeepsTheCameraOut() throws Exception {
        loginEmployee("EMP-0001");
        shadowOf((Application) context()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<EmployeeScanToPayActivity> controller = Robolectric.buildActivity(EmployeeScanToPayActivity.class).setup();
        EmployeeScanToPayActivity scanner = controller.get();
        scanner.findViewById(R.id.btnUploadQr).performClick();
        // Pausing, picking the gallery image and resuming all happen while the lock is held. So
        // the lookup for EMP-0003 is still pending through two seconds in which the camera sees
        // EMP-0002.
        synchronized (server) { // the gallery QR's lookup waits while the camera sees another QR
            controller.pause();
            pickImage(scanner, qrPng("OCTAPAY|EMPLOYEE|V1|EMP-0003"));
            System.setProperty("camera.picture", qrPng("OCTAPAY|EMPLOYEE|V1|EMP-0002").getPath());
            controller.resume();
            long end = System.currentTimeMillis() + 2000;
            waitUntil("some camera frames", () -> System.currentTimeMillis() > end);
        }
        // EMP-0003 as recipient shows the resumed camera did not start a scan of its own.
        assertEquals("EMP-0003", waitForStarted(scanner).getStringExtra("recipient_employee_no"));
    }
}
