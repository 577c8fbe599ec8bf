/*
 * Tests the customer money screens against the server. This covers the scan-to-pay menu and
 * showing and sharing the customer's own payment QR. It also covers scanning customer and employee
 * QR codes from the camera or gallery and paying them, and moving payout earnings into the wallet.
 * Cash-out with a fee, redeem codes, direct top-ups that are paid or expire, and scheduled bill
 * payments are covered too. Several tests hold the server's lock in synchronized blocks to stall
 * its replies on purpose, creating timeouts and races. The helpers advance the main looper,
 * confirm dialogs, read balances from the server's records and write QR images whose file path
 * goes into a system property.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.util.Calendar;

public class CustomerMoneyTest extends AppTest {

    /**
     * Runs main-looper tasks due in the next 50 ms, so posted UI work and dialog show listeners
     * run before the test goes on.
     */
    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    /** Clicks a button of the newest dialog once its show listeners have run. */
    private static void confirm() {
        // The first idle lets the dialog's buttons be set up; the second lets the work posted by
        // the click run.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Only the "customers" kind is looked up by customer_no; every other kind uses employee_no. A
     * missing record or field fails with a NullPointerException.
     */
    private static double wallet(String kind, String field, String no) {
        return server.find(kind, kind.equals("customers") ? "customer_no" : "employee_no", no).get(field).getAsDouble();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(android.app.Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /** Writes a QR picture of the text for the stand-in camera to see. */
    private static void cameraSees(String text) throws Exception {
        // The 400 by 400 matrix is copied pixel by pixel into an ARGB bitmap, black for set bits
        // and white otherwise.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 400; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File file = File.createTempFile("qrpicture", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect and the file decodes back to
            // the same pattern.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The path goes into a JVM system property, which stays in effect for later reads in the
        // same process until overwritten.
        System.setProperty("camera.picture", file.getPath());
    }

    @Test
    public void scanToPayCardsOpenTheirScreens() {
        CustomerScanToPayDashboardActivity menu = Robolectric.buildActivity(CustomerScanToPayDashboardActivity.class).setup().get();
        // cards and screens are parallel arrays, so the order of clicks must match the order of
        // the expected classes.
        int[] cards = {R.id.cardScanQr, R.id.cardMyQr, R.id.cardScheduledPayment};
        Class<?>[] screens = {CustomerScanQrActivity.class, CustomerMyQrActivity.class, CustomerScheduledPaymentActivity.class};
        for (int i = 0; i < cards.length; i++) {
            menu.findViewById(cards[i]).performClick();
            assertEquals(screens[i].getName(), waitForStarted(menu).getComponent().getClassName());
        }
    }

    @Test
    public void myQrShowsTheServersPayloadAndSharesIt() throws Exception {
        loginCustomer("CUST-0001");
        CustomerMyQrActivity screen = Robolectric.buildActivity(CustomerMyQrActivity.class).setup().get();
        ImageView qr = screen.findViewById(R.id.imgPaymentQr);
        waitUntil("the QR", () -> qr.getDrawable() instanceof BitmapDrawable);

        // Reads every pixel into one int array, row by row with the bitmap width as stride, which
        // is the layout RGBLuminanceSource takes.
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String payload = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        // The decoded text must equal the pipe-separated payload for this customer, so the screen
        // must encode it unchanged.
        assertEquals("OCTAFIBER|CUSTOMER|V1|CUST-0001", payload);

        screen.findViewById(R.id.btnShareQr).performClick();
        Intent chooser = waitForStarted(screen);
        // Sharing goes through a chooser, so the actual share intent is the one inside its
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void scannedCustomerQrOpensSendMoneyAndThePaymentMovesBalances() throws Exception {
        // Grants the camera permission on the application's shadow, so the scan screen can open
        // the camera without a permission prompt.
        shadowOf((android.app.Application) context()).grantPermissions(Manifest.permission.CAMERA);
        loginCustomer("CUST-0001");
        // The QR image must be in place before the scan screen starts, because the camera reads it
        // as soon as it opens.
        cameraSees("OCTAFIBER|CUSTOMER|V1|CUST-0002");
        CustomerScanQrActivity scan = Robolectric.buildActivity(CustomerScanQrActivity.class).setup().get();
        Intent pay = waitForStarted(scan);
        assertEquals(CustomerSendMoneyActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("CUST-0002", pay.getStringExtra("recipient_customer_no"));

        CustomerSendMoneyActivity send = Robolectric.buildActivity(CustomerSendMoneyActivity.class, pay).setup().get();
        waitUntil("the balance", () -> text(send, R.id.txtWalletBalance).contains("2,500"));
        // 3000 is more than the 2,500 balance, so this send must be refused; the wait only checks
        // that some status text appears.
        type(send, R.id.etAmount, "3000");
        send.findViewById(R.id.btnSendMoney).performClick();
        waitUntil("the balance check", () -> !text(send, R.id.txtStatus).isEmpty());

        type(send, R.id.etAmount, "300");
        synchronized (server) { // the server holds the send past the app's read timeout; the retry pays once
            send.findViewById(R.id.btnSendMoney).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogConfirm).performClick();
            // The app's read times out while the server is blocked, so the status shows a send
            // error. The server still pays once the lock is released.
            waitUntil("the timeout", () -> text(send, R.id.txtStatus).startsWith("Send money error"));
        }
        // The stalled send completes after the lock is released: the recipient gains 300 and
        // reaches 1300.
        waitUntil("the first send", () -> wallet("customers", "wallet_balance", "CUST-0002") == 1300.0);
        // Sending the same 300 again must reach the receipt without a second charge. The sender
        // stays at 2500 - 300 = 2200 and the recipient stays at 1300.
        send.findViewById(R.id.btnSendMoney).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btnDialogConfirm).performClick();
        Intent receipt = waitForStarted(send);
        assertEquals(EmployeePaymentReceiptActivity.class.getName(), receipt.getComponent().getClassName());
        assertEquals("CUST-0002", receipt.getStringExtra("recipient_employee_no"));
        assertEquals(2200.0, wallet("customers", "wallet_balance", "CUST-0001"), 0.001);
        assertEquals(1300.0, wallet("customers", "wallet_balance", "CUST-0002"), 0.001);
    }

    @Test
    public void scannedEmployeeQrPaysTheEmployee() throws Exception {
        shadowOf((android.app.Application) context()).grantPermissions(Manifest.permission.CAMERA);
        loginCustomer("CUST-0001");
        cameraSees("OCTAPAY|EMPLOYEE|V1|EMP-0001");
        CustomerScanQrActivity scan = Robolectric.buildActivity(CustomerScanQrActivity.class).setup().get();
        Intent pay = waitForStarted(scan);
        // An employee QR puts the recipient's number in a different extra than a customer QR does.
        assertEquals("EMP-0001", pay.getStringExtra("recipient_employee_no"));

        CustomerSendMoneyActivity send = Robolectric.buildActivity(CustomerSendMoneyActivity.class, pay).setup().get();
        waitUntil("the balance", () -> text(send, R.id.txtWalletBalance).contains("2,500"));
        type(send, R.id.etAmount, "200");
        send.findViewById(R.id.btnSendMoney).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogConfirm).performClick();
        assertEquals(EmployeePaymentReceiptActivity.class.getName(), waitForStarted(send).getComponent().getClassName());
        assertEquals(2300.0, wallet("customers", "wallet_balance", "CUST-0001"), 0.001);
        // 200 moves from the customer (2500 - 200 = 2300) to the employee, whose record then reads
        // 5200.
        assertEquals(5200.0, wallet("employees", "wallet_balance", "EMP-0001"), 0.001);
    }

    @Test
    public void aGalleryScanStillRunningAtResumeKeepsTheCameraOut() throws Exception {
        shadowOf((android.app.Application) context()).grantPermissions(Manifest.permission.CAMERA);
        loginCustomer("CUST-0001");
        ActivityController<CustomerScanQrActivity> controller = Robolectric.buildActivity(CustomerScanQrActivity.class).setup();
        CustomerScanQrActivity scan = controller.get();
        // Opens the gallery picker; the picked image arrives later, while the screen is paused.
        scan.findViewById(R.id.btnUploadQr).performClick();
        synchronized (server) { // the gallery QR's lookup waits while the camera sees another QR
            controller.pause();
            // The gallery QR names a customer while the camera now sees an employee QR, so the
            // screen that starts shows which scan was used.
            WalletScreenTest.pickImage(scan, WalletScreenTest.qrPng("OCTAFIBER|CUSTOMER|V1|CUST-0002"));
            cameraSees("OCTAPAY|EMPLOYEE|V1|EMP-0001");
            controller.resume();
            long end = System.currentTimeMillis() + 2000;
            // Keeps the server blocked for two seconds of real time. This gives the resumed camera
            // time to read frames while the gallery lookup is still waiting.
            waitUntil("some camera frames", () -> System.currentTimeMillis() > end);
        }
        // The recipient is the gallery's customer, so camera frames read after the resume did not
        // start a payment of their own.
        assertEquals("CUST-0002", waitForStarted(scan).getStringExtra("recipient_customer_no"));
    }

    @Test
    public void aQrOfNoOctaKindIsUnsupported() throws Exception {
        shadowOf((android.app.Application) context()).grantPermissions(Manifest.permission.CAMERA);
        loginCustomer("CUST-0001");
        // A URL makes a valid QR code but not a wallet payload, so the screen must report it as
        // unsupported instead of starting a payment.
        cameraSees("https://example.test/not-a-wallet");
        CustomerScanQrActivity scan = Robolectric.buildActivity(CustomerScanQrActivity.class).setup().get();
        waitUntil("the refusal", () -> text(scan, R.id.txtScanStatus).contains("Unsupported OCTA QR."));
    }

    @Test
    public void payoutMovesEarningsIntoTheWalletAndListsTheTransfer() {
        loginCustomer("CUST-0001");
        CustomerPayoutActivity payout = Robolectric.buildActivity(CustomerPayoutActivity.class).setup().get();
        waitUntil("the earnings", () -> text(payout, R.id.txtAvailablePayout).contains("400"));
        // Moves 150 of the 400 earnings: the payout balance falls to 250 and the wallet rises from
        // 2500 to 2650.
        type(payout, R.id.etAmount, "150");
        payout.findViewById(R.id.btnTransfer).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ViewGroup rows = payout.findViewById(R.id.payoutHistoryWrap);
        waitUntil("the transfer", () -> wallet("customers", "payout_balance", "CUST-0001") == 250.0);
        // The history list is waited for on its own, because the balance check does not cover it.
        waitUntil("the transfer row", () -> rows.getChildCount() > 0);
        assertEquals(2650.0, wallet("customers", "wallet_balance", "CUST-0001"), 0.001);
    }

    @Test
    public void cashOutDebitsAmountAndFee() {
        loginCustomer("CUST-0001");
        CustomerCashoutActivity cashout = Robolectric.buildActivity(CustomerCashoutActivity.class).setup().get();
        // The fee note is loaded from the server; the 15 shown here is added to the cash-out
        // below.
        waitUntil("the fee", () -> text(cashout, R.id.txtFeeNote).contains("15"));
        cashout.findViewById(R.id.channelSelector).performClick();
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        // The picker's content view holds the channel list as its first child, and clicking the
        // first row picks the first channel.
        ViewGroup list = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        list.getChildAt(0).performClick();
        type(cashout, R.id.etAmount, "500");
        type(cashout, R.id.etAccountName, "Ana Garcia");
        type(cashout, R.id.etAccountNumber, "09171234567");
        cashout.findViewById(R.id.btnSubmitCashout).performClick();
        confirm();
        // 500 plus the 15 fee comes off the 2500 balance: 2500 - 515 = 1985.
        waitUntil("the debit", () -> wallet("customers", "wallet_balance", "CUST-0001") == 1985.0);
        // The amount field clearing marks the end of the request. After that, the newest dialog is
        // the result that holds the status line.
        waitUntil("the result", () -> text(cashout, R.id.etAmount).isEmpty());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("Status: SUCCESS"));
        assertEquals("SUCCESS", server.find("wallet_transactions", "type", "CASHOUT").get("status").getAsString());

        // 20000 is far above the remaining 1985, so the form must refuse it with either a field
        // error or a status message.
        type(cashout, R.id.etAmount, "20000");
        cashout.findViewById(R.id.btnSubmitCashout).performClick();
        assertTrue(((EditText) cashout.findViewById(R.id.etAmount)).getError() != null
                || !text(cashout, R.id.txtStatus).isEmpty());

        CustomerHistoryActivity history = Robolectric.buildActivity(CustomerHistoryActivity.class).setup().get();
        ((Spinner) history.findViewById(R.id.spType)).setSelection(3); // CASHOUT
        ViewGroup rows = history.findViewById(R.id.historyWrap);
        waitUntil("the cash-out row", () -> rows.getChildCount() == 1);
        // The history row shows the total debit, the amount plus the fee: 500 + 15 = 515.
        assertEquals("₱515.00", ((TextView) rows.getChildAt(0).findViewById(R.id.txtAmount)).getText().toString());
    }

    @Test
    public void redeemedCodeCreditsOnce() {
        loginCustomer("CUST-0001");
        // The same code is redeemed twice, each time on a new screen. Both times the expected
        // balance is 2600 (2500 + 100), so the second redeem must not add credit again.
        for (double expected : new double[] {2600.0, 2600.0}) {
            CustomerTopupActivity topup = Robolectric.buildActivity(CustomerTopupActivity.class).setup().get();
            type(topup, R.id.etCode, "OCTA-100");
            type(topup, R.id.etAmount, "100");
            // The captcha answer is copied from the captcha text on screen, so the captcha check
            // passes.
            type(topup, R.id.etCaptcha, text(topup, R.id.txtCaptcha));
            topup.findViewById(R.id.btnRedeem).performClick();
            waitUntil("the reply", () -> !text(topup, R.id.txtStatus).isEmpty());
            assertEquals(expected, wallet("customers", "wallet_balance", "CUST-0001"), 0.001);
        }
    }

    /**
     * Opens the direct top-up dialog and picks the second payment option once the list has loaded.
     * It then waits until the server holds request id 1 and returns the dialog's status view. It
     * relies on this being the first direct top-up on the server, since it looks up id 1.
     */
    private static TextView startDirectTopup(CustomerTopupActivity topup, String amount) {
        type(topup, R.id.etAmount, amount);
        topup.findViewById(R.id.btnDirectTopup).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner source = dialog.findViewById(R.id.spPaymentMethod);
        waitUntil("the payment options", () -> source.getCount() > 1);
        source.setSelection(1);
        TextView status = dialog.findViewById(R.id.txtPaymentStatus);
        waitUntil("the request", () -> server.find("direct_topups", "id", 1) != null);
        return status;
    }

    @Test
    public void directTopupCreditsTheWalletOncePaid() throws Exception {
        loginCustomer("CUST-0001");
        CustomerTopupActivity topup = Robolectric.buildActivity(CustomerTopupActivity.class).setup().get();
        startDirectTopup(topup, "250");
        // Posting to this endpoint marks top-up 1 as paid; the screen is then expected to notice
        // this and close.
        HttpURLConnection paid = (HttpURLConnection) new URL(server.baseUrl() + "api/stub/topup/1/paid").openConnection();
        paid.setRequestMethod("POST");
        assertEquals(200, paid.getResponseCode());
        waitUntil("the screen to close", topup::isFinishing);
        // 2500 + 250 = 2750.
        assertEquals(2750.0, wallet("customers", "wallet_balance", "CUST-0001"), 0.001);
    }

    @Test
    public void cancelWhileTheRequestIsCreatedStartsNoCountdown() {
        loginCustomer("CUST-0001");
        CustomerTopupActivity topup = Robolectric.buildActivity(CustomerTopupActivity.class).setup().get();
        type(topup, R.id.etAmount, "250");
        topup.findViewById(R.id.btnDirectTopup).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner source = dialog.findViewById(R.id.spPaymentMethod);
        waitUntil("the payment options", () -> source.getCount() > 1);
        TextView countdown = dialog.findViewById(R.id.txtCountdown);
        synchronized (server) { // the create request waits while the user cancels
            source.setSelection(1);
            // A disabled spinner shows the create request has been sent and is now stuck on the
            // held lock.
            waitUntil("the request", () -> !source.isEnabled());
            dialog.findViewById(R.id.btnCancelPayment).performClick();
        }
        long end = System.currentTimeMillis() + 2000;
        waitUntil("a while", () -> System.currentTimeMillis() > end);
        // Two seconds of real time after the cancel, the countdown still shows its starting 02:00.
        // So the reply that arrived after the cancel did not start it.
        assertEquals("02:00", countdown.getText().toString());
    }

    @Test
    public void unpaidTopupExpiresWhenTheCountdownEnds() {
        loginCustomer("CUST-0001");
        CustomerTopupActivity topup = Robolectric.buildActivity(CustomerTopupActivity.class).setup().get();
        TextView status = startDirectTopup(topup, "250");
        // Moves the main looper on by 121 seconds, one past the two-minute countdown, so the
        // expiry fires without real waiting.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(121));
        waitUntil("the expiry", () -> status.getText().toString().contains("expired"));
        waitUntil("the cancel", () -> server.find("direct_topups", "id", 1).get("status").getAsString().equals("CANCELLED"));
        // Expiry cancels the request on the server, and the balance stays at 2500.
        assertEquals(2500.0, wallet("customers", "wallet_balance", "CUST-0001"), 0.001);
    }

    /**
     * Sets tomorrow's date and 10:30 through the picker dialogs, idling after each so their
     * listeners can update the screen.
     */
    private static void pickTomorrow(CustomerScheduledPaymentActivity screen) {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        screen.findViewById(R.id.btnSelectDate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        screen.findViewById(R.id.btnSelectTime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void schedulingStoresThePaymentForTheCurrentInvoiceAndPaysItOnceDue() {
        loginCustomer("CUST-0001");
        CustomerScheduledPaymentActivity screen = Robolectric.buildActivity(CustomerScheduledPaymentActivity.class).setup().get();
        waitUntil("the invoice", () -> !text(screen, R.id.txtInvoiceNo).isEmpty());
        pickTomorrow(screen);
        screen.findViewById(R.id.btnSchedulePayment).performClick();
        confirm();
        waitUntil("the schedule", () -> server.list("scheduled_payments").size() == 1);
        JsonObject schedule = server.list("scheduled_payments").get(0).getAsJsonObject();
        assertEquals("PENDING", schedule.get("status").getAsString());
        assertEquals("10:30", schedule.get("scheduled_time").getAsString());

        // Moves the stored schedule to yesterday so it is already due. The same object is read
        // again below, so the test relies on it being the server's record.
        schedule.addProperty("scheduled_date", LocalDate.now().minusDays(1).toString());
        // In this test, opening the screen again is what runs the due payment.
        CustomerScheduledPaymentActivity later = Robolectric.buildActivity(CustomerScheduledPaymentActivity.class).setup().get();
        waitUntil("the next invoice", () -> text(later, R.id.txtInvoiceNo).equals("INV-2026-1201"));
        assertEquals("PAID", schedule.get("status").getAsString());
        assertEquals("paid", server.find("invoices", "invoice_id", 2).get("status").getAsString());
        // The 1000 invoice is paid from the wallet: 2500 - 1000 = 1500, recorded as a transaction
        // of -1000.
        assertEquals(1500.0, wallet("customers", "wallet_balance", "CUST-0001"), 0.001);
        assertEquals(-1000.0, server.find("wallet_transactions", "type", "SCHEDULED_PAYMENT").get("amount").getAsDouble(), 0.001);
    }

    @Test
    public void schedulingIsRefusedWhileAutoDeductIsOn() {
        loginCustomer("CUST-0001");
        CustomerScheduledPaymentActivity screen = Robolectric.buildActivity(CustomerScheduledPaymentActivity.class).setup().get();
        waitUntil("the invoice", () -> !text(screen, R.id.txtInvoiceNo).isEmpty());
        pickTomorrow(screen);
        // Auto-deduct is turned on in the server record after the date is picked, so only the
        // submit sees it.
        server.find("customers", "customer_no", "CUST-0001").addProperty("auto_deduct", 1);
        screen.findViewById(R.id.btnSchedulePayment).performClick();
        confirm();
        // Accepts either form of refusal: a status text showing ON, or an alert dialog on screen.
        waitUntil("the refusal", () -> text(screen, R.id.txtAutoDeductStatus).toUpperCase().contains("ON")
                || ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // No schedule may be stored when the request is refused.
        assertTrue(server.list("scheduled_payments").isEmpty());
    }
}
