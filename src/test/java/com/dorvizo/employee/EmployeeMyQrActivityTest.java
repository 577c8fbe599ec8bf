/*
 * Logs in an employee and opens the my-QR screen, then waits for its status text. It reads the QR
 * image's pixels back through ZXing's QRCodeReader to prove the drawn code carries the exact
 * payload for that employee number. Finally it taps share and checks the chooser that is started.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EmployeeMyQrActivityTest extends WalletScreenTest {

    @Test
    public void drawsTheServerPayloadAndSharesItAsPng() throws Exception {
        loginEmployee("EMP-0001");
        EmployeeMyQrActivity myQr = Robolectric.buildActivity(EmployeeMyQrActivity.class).setup().get();

        waitUntil("the QR", () -> text(myQr, R.id.txtQrStatus).startsWith("Show or share"));
        assertEquals("EMP-0001", text(myQr, R.id.txtEmployeeNo));
        Bitmap qr = ((BitmapDrawable) ((ImageView) myQr.findViewById(R.id.imgPaymentQr)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // Decoding the rendered bitmap proves the image itself encodes the payload.
        // RGBLuminanceSource takes the ARGB ints copied by getPixels, whose row stride equals the
        // width.
        String payload = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertEquals("OCTAPAY|EMPLOYEE|V1|EMP-0001", payload);

        myQr.findViewById(R.id.btnShareQr).performClick();
        // The started intent is a chooser, so the actual share intent is unwrapped from its
        // EXTRA_INTENT extra.
        Intent share = waitForStarted(myQr).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("EMP-0001"));
    }
}
