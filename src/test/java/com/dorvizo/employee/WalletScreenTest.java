package com.dorvizo.employee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;


import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

/** Support for the wallet screens' tests: QR pictures, the gallery pick, texts and balances. */
public abstract class WalletScreenTest extends AppTest {

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    /** A balance field of employee EMP-… or customer CUST-… on the server. */
    static double money(String no, String field) {
        JsonObject record = no.startsWith("EMP") ? server.find("employees", "employee_no", no) : server.find("customers", "customer_no", no);
        return record.get(field).getAsDouble();
    }

    /** A PNG file of the payload as a QR code, made with ZXing. */
    static File qrPng(String payload) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        File file = File.createTempFile("octa-qr", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Answers the activity's open image pick with the file, as the gallery would. */
    static void pickImage(Activity activity, File file) {
        Intent pick = null;
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_GET_CONTENT.equals(next.getAction())) pick = next;
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Opens the scanner and picks the QR picture from the gallery. */
    static EmployeeScanToPayActivity scanFromGallery(String payload) throws Exception {
        EmployeeScanToPayActivity scanner = Robolectric.buildActivity(EmployeeScanToPayActivity.class).setup().get();
        scanner.findViewById(R.id.btnUploadQr).performClick();
        pickImage(scanner, qrPng(payload));
        return scanner;
    }
}
