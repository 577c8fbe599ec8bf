/*
 * Tests the messaging service in two paths. A new token is stored trimmed with a pending-sync
 * flag. A job_order message starts the job alert screen and posts a full-screen notification. The
 * alert vibrates and ignores back until accept, which opens the dashboard with the job, stops
 * vibrating, finishes and clears the notification. Other messages post notifications: a wallet
 * payment on its own channel opening the history screen, and a plain notification opening the
 * dashboard.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

public class OctaFirebaseMessagingServiceTest extends AppTest {

    @Test
    public void storesTheTokenAndOpensTheRingingJobAlertUntilAccepted() {
        OctaFirebaseMessagingService service = Robolectric.buildService(OctaFirebaseMessagingService.class).create().get();
        // The padded token is stored trimmed and marked as pending sync.
        service.onNewToken(" fcm-token-1 ");
        assertEquals("fcm-token-1", prefs().getString("fcm_token", null));
        assertTrue(prefs().getBoolean("fcm_token_pending_sync", false));

        Map<String, String> data = new HashMap<>();
        data.put("type", "job_order");
        // The padded lowercase job type comes out trimmed and uppercased, as both the alert title
        // and the dashboard extra below show.
        data.put("job_type", " repair ");
        data.put("job_id", "201");
        data.put("customer_name", "Nestor Ramos");
        data.put("coverage", "Antipolo East");
        data.put("address", "3 Bonifacio St, Brgy. San Isidro, Antipolo");
        data.put("concern", "No internet, red LOS light");
        data.put("assigned_at", "2025-06-02 08:35:00");
        service.onMessageReceived(new RemoteMessage(data, null));

        // The service starts the alert through the application, so the started intent is read from
        // the application's shadow.
        Intent alertIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(JobAlertActivity.class.getName(), alertIntent.getComponent().getClassName());
        // Posted too, since a start from the background is blocked; accepting the job takes it away.
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The job alert is expected as the first posted notification, and its full-screen intent
        // targets the same alert screen.
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(JobAlertActivity.class.getName(), shadowOf(posted.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        // The alert is built from the intent the service started, so it shows that message's
        // fields.
        JobAlertActivity alert = Robolectric.buildActivity(JobAlertActivity.class, alertIntent).setup().get();
        assertEquals("🚨 NEW REPAIR JOB", ((TextView) alert.findViewById(R.id.jobTitleText)).getText().toString());
        assertEquals("Nestor Ramos", ((TextView) alert.findViewById(R.id.customerNameText)).getText().toString());
        assertEquals("No internet, red LOS light", ((TextView) alert.findViewById(R.id.jobDetailsText)).getText().toString());
        Vibrator vibrator = (Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());

        alert.onBackPressed();
        // Back does not close the alert; only accepting does.
        assertFalse(alert.isFinishing());
        alert.findViewById(R.id.acceptJobBtn).performClick();
        // Accepting starts the dashboard carrying the uppercased job type and the job id
        // unchanged.
        Intent dashboard = shadowOf(alert).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertEquals("REPAIR", dashboard.getStringExtra("job_type"));
        assertEquals("201", dashboard.getStringExtra("job_id"));
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(alert.isFinishing());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // The technician's dashboard, already open, is handed the job and opens its list.
        loginEmployee("EMP-0001");
        ActivityController<DashboardActivity> open = Robolectric.buildActivity(DashboardActivity.class).setup();
        // newIntent hands the accepted-job intent to the dashboard already built, instead of
        // building a second one.
        open.newIntent(dashboard);
        assertEquals(TechnicianRepairTicketsActivity.class.getName(), shadowOf(open.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void postsOtherMessagesOnTheChannelOpeningTheScreenTheTypePicks() {
        OctaFirebaseMessagingService service = Robolectric.buildService(OctaFirebaseMessagingService.class).create().get();
        Map<String, String> data = new HashMap<>();
        data.put("type", "WALLET_PAYMENT_RECEIVED");
        // 1250.5 is shown as ₱1,250.50, with grouping and two decimals.
        data.put("amount", "1250.5");
        data.put("sender_name", "Ana Garcia");
        data.put("reference_no", "REF-1001");
        service.onMessageReceived(new RemoteMessage(data, null));
        // No data fields but a notification part: the title and text come from that part.
        service.onMessageReceived(new RemoteMessage(new HashMap<>(), new RemoteMessage.Notification("Holiday notice", "Office closed on Monday")));

        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("octapay_wallet_payments"));
        // The wallet notification's id is the absolute hash code of the reference number, so a
        // second message with the same reference would replace it rather than add one.
        Notification payment = shadowOf(manager).getNotification(Math.abs("REF-1001".hashCode()));
        assertEquals("You received ₱1,250.50", shadowOf(payment).getContentTitle().toString());
        assertEquals("From Ana Garcia", shadowOf(payment).getContentText().toString());
        assertEquals(CustomerHistoryActivity.class.getName(),
                shadowOf(payment.contentIntent).getSavedIntent().getComponent().getClassName());

        // Two messages, two notifications: neither replaced the other.
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        // The general notification is found by its title, so the order of the list does not
        // matter.
        Notification other = shadowOf(manager).getAllNotifications().stream()
                .filter(n -> "Holiday notice".contentEquals(shadowOf(n).getContentTitle())).findFirst().get();
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(other.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
