/*
 * Turns Firebase Cloud Messaging events into local state and notifications for the employee app. A
 * new registration token is trimmed and saved in private preferences, with a flag marking it as
 * not yet synced. For a data message, onMessageReceived takes each field from the data payload
 * first, then from the message's notification block, then from built-in payment wording. A
 * JOB_ORDER message opens JobAlertActivity directly and also posts a full-screen alarm
 * notification; any other type goes to showPaymentNotification, which picks the target screen by
 * type. Both paths create the shared high-importance channel before posting.
 */
package com.dorvizo.employee;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;
import java.util.Map;

public class OctaFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Both the job alerts and the payment notifications post to this one channel id, so they share
     * the importance, sound and vibration that createNotificationChannel sets.
     */
    private static final String CHANNEL_ID = "octapay_wallet_payments";
    private static final String CHANNEL_NAME = "Wallet Payments";
    private static final String CHANNEL_DESCRIPTION =
            "Notifications for received OCTAPAY payments";

    // Tag of a job order's notification; its id is the job id's hash, which JobAlertActivity
    // cancels on accepting.
    static final String JOB_ALERT_TAG = "job_alert";

    @Override
    public void onNewToken(@NonNull String fcmToken) {
        super.onNewToken(fcmToken);
        // The saved token keeps the pending-sync flag set to true, so it is still marked as
        // needing sync even when it was stored earlier.
        saveTokenLocally(fcmToken);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();

        // safeValue turns missing keys into "" and trims the rest, so the emptiness checks below
        // treat absent and blank fields the same way.
        String type = safeValue(data.get("type"));
        String title = safeValue(data.get("title"));
        String body = safeValue(data.get("body"));
        String amount = safeValue(data.get("amount"));
        String senderName = safeValue(data.get("sender_name"));
        String referenceNo = safeValue(data.get("reference_no"));
        String jobType = safeValue(data.get("job_type"));

        // A title or body found in the data payload wins over the notification block, and the
        // notification block wins over the defaults.
        if (title.isEmpty()) {
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            if (notification != null) {
                title = safeValue(notification.getTitle());
            }
        }

        if (body.isEmpty()) {
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            if (notification != null) {
                body = safeValue(notification.getBody());
            }
        }

        // With amount "1500" and no title anywhere, the title becomes "You received ₱1,500.00".
        // With no amount, it falls back to the generic text.
        if (title.isEmpty()) {
            title = amount.isEmpty()
                    ? "Payment received"
                    : "You received ₱" + formatAmount(amount);
        }

        if (body.isEmpty()) {
            body = senderName.isEmpty()
                    ? "A payment was added to your wallet."
                    : "From " + senderName;
        }

        // The type check ignores case, so "job_order" also matches. This branch returns early and
        // never reaches the payment notification.
        if ("JOB_ORDER".equalsIgnoreCase(type)) {
            Intent launchIntent = new Intent(
                    this,
                    JobAlertActivity.class
            );

            launchIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
            );

            // Every payload entry becomes a string extra, so JobAlertActivity sees the raw fields.
            // The next line then replaces "job_type" with its trimmed value.
            for (Map.Entry<String, String> entry : data.entrySet()) {
                launchIntent.putExtra(entry.getKey(), entry.getValue());
            }

            launchIntent.putExtra("job_type", jobType);

            startActivity(launchIntent);

            // From Android 10 that start is blocked while the app is in the background, so the
            // alert is also posted with a full-screen intent that opens it.
            createNotificationChannel();

            // A missing job_id hashes "" to 0, so alerts without an id share one notification slot
            // and replace each other. The same value is the PendingIntent request code, and
            // FLAG_UPDATE_CURRENT refreshes the extras of a repeat alert for the same job.
            int alertId = safeValue(data.get("job_id")).hashCode();

            PendingIntent alertIntent = PendingIntent.getActivity(
                    this,
                    alertId,
                    launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE
            );

            try {
                NotificationManagerCompat.from(this)
                        .notify(
                                JOB_ALERT_TAG,
                                alertId,
                                new NotificationCompat.Builder(this, CHANNEL_ID)
                                        .setSmallIcon(R.mipmap.ic_launcher)
                                        .setContentTitle("New job order")
                                        .setContentText(safeValue(data.get("customer_name")))
                                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                                        .setCategory(NotificationCompat.CATEGORY_ALARM)
                                        .setContentIntent(alertIntent)
                                        .setFullScreenIntent(alertIntent, true)
                                        .build()
                        );
            } catch (SecurityException ignored) {
                // Notification permission denied.
            }

            return;
        }

        showPaymentNotification(type, title, body, referenceNo);

    }

    private void showPaymentNotification(
            String type,
            String title,
            String body,
            String referenceNo
    ) {
        createNotificationChannel();

        Intent intent;

        // Only these three payment types open the history screen. Every other type, including an
        // empty one, opens the dashboard.
        if ("WALLET_PAYMENT_RECEIVED".equalsIgnoreCase(type)
                || "CUSTOMER_PAYMENT_RECEIVED".equalsIgnoreCase(type)
                || "MERCHANT_PAYMENT_RECEIVED".equalsIgnoreCase(type)) {
            intent = new Intent(this, CustomerHistoryActivity.class);
        } else {
            intent = new Intent(this, DashboardActivity.class);
        }

        // The type and reference are passed along so the opened screen can tell which notification
        // launched it. An empty reference is sent as "".
        intent.putExtra("notification_type", type);
        intent.putExtra("reference_no", referenceNo);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );

        // A non-empty reference gives a stable id, so a repeated notification for the same
        // reference replaces the earlier one. Without a reference, the current time truncated to
        // an int gives each notification its own id and request code.
        int requestCode = referenceNo.isEmpty()
                ? (int) System.currentTimeMillis()
                : Math.abs(referenceNo.hashCode());

        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE
        );

        // On channel-based Android versions, the channel's sound and vibration take effect. The
        // builder's settings only matter on older versions.
        Uri notificationSound =
                RingtoneManager.getDefaultUri(
                        RingtoneManager.TYPE_NOTIFICATION
                );

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(
                        this,
                        CHANNEL_ID
                )
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setStyle(
                                new NotificationCompat.BigTextStyle()
                                        .bigText(body)
                        )
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setSound(notificationSound)
                        .setVibrate(new long[]{
                                0,
                                300,
                                150,
                                300
                        })
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent);

        // The notification is posted under requestCode, the same value used for its PendingIntent.
        try {
            NotificationManagerCompat.from(this)
                    .notify(
                            requestCode,
                            builder.build()
                    );
        } catch (SecurityException ignored) {
            // Notification permission denied.
        }
    }

    private void createNotificationChannel() {
        // Android ignores importance, sound and vibration changes when a channel with an existing
        // id is created again. Calling this on every message is therefore harmless, but changing
        // these values here does not affect channels already installed.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
        );

        channel.setDescription(CHANNEL_DESCRIPTION);
        channel.enableVibration(true);
        // The pattern means no delay, buzz 300 ms, pause 150 ms, buzz 300 ms. It matches the
        // pattern set on the payment builder.
        channel.setVibrationPattern(new long[]{
                0,
                300,
                150,
                300
        });

        Uri notificationSound =
                RingtoneManager.getDefaultUri(
                        RingtoneManager.TYPE_NOTIFICATION
                );

        channel.setSound(notificationSound, null);

        NotificationManager manager =
                getSystemService(NotificationManager.class);

        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    private void saveTokenLocally(String fcmToken) {
        // A null or blank token is ignored, which leaves any previously stored token and flag
        // unchanged.
        if (fcmToken == null || fcmToken.trim().isEmpty()) {
            return;
        }

        // The "employee_app" preference file and its key names are a contract with whatever code
        // reads and syncs the token.
        SharedPreferences preferences =
                getSharedPreferences(
                        "employee_app",
                        MODE_PRIVATE
                );

        // apply() writes to disk asynchronously. The token and the flag are committed together in
        // one edit.
        preferences.edit()
                .putString(
                        "fcm_token",
                        fcmToken.trim()
                )
                .putBoolean(
                        "fcm_token_pending_sync",
                        true
                )
                .apply();
    }

    private String safeValue(String value) {
        return value == null ? "" : value.trim();
    }

    private String formatAmount(String amount) {
        try {
            // Commas are removed before parsing, so "1,500.5" parses as 1500.5 and is formatted as
            // "1,500.50". Locale.US fixes the comma grouping and dot decimal separator.
            double numeric = Double.parseDouble(
                    amount.replace(",", "")
            );

            return String.format(
                    Locale.US,
                    "%,.2f",
                    numeric
            );

        } catch (Exception ignored) {
            // An unparseable amount is shown exactly as received instead of failing the
            // notification.
            return amount;
        }
    }
}
