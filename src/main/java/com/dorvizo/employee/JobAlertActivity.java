/*
 * Shows a full-screen job alert that wakes the device, plays a looping alarm and vibrates until
 * the employee accepts the job. onCreate sets the lock-screen window behaviour, fills the views
 * from intent extras in loadJobData and starts sound and vibration. acceptJob stops them, clears
 * the matching notification and opens DashboardActivity with the job's type and id. jobType and
 * jobId are set once in loadJobData and reused by acceptJob. stopAlert runs on accept and again in
 * onDestroy, and the second call finds no player left to release.
 */
package com.dorvizo.employee;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import java.util.Locale;

public class JobAlertActivity extends AppCompatActivity {

    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;

    private TextView jobTitleText;
    private TextView customerNameText;
    private TextView coverageText;
    private TextView addressText;
    private TextView jobDetailsText;
    private TextView assignedTimeText;
    private Button acceptJobBtn;

    /**
     * Normalised to REPAIR or INSTALLATION by loadJobData; jobId is the trimmed job_id extra,
     * empty when missing.
     */
    private String jobType = "";
    private String jobId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window flags are applied before the layout is set so the alert can appear over the lock
        // screen and light the display.
        showOverLockScreen();

        setContentView(R.layout.activity_job_alert);
        // Keeps a dialog-styled window from closing on an outside tap, which would dismiss the
        // alert without accepting.
        setFinishOnTouchOutside(false);

        jobTitleText = findViewById(R.id.jobTitleText);
        customerNameText = findViewById(R.id.customerNameText);
        coverageText = findViewById(R.id.coverageText);
        addressText = findViewById(R.id.addressText);
        jobDetailsText = findViewById(R.id.jobDetailsText);
        assignedTimeText = findViewById(R.id.assignedTimeText);
        acceptJobBtn = findViewById(R.id.acceptJobBtn);

        loadJobData();
        startAlert();

        acceptJobBtn.setOnClickListener(v -> {
            acceptJob();
        });
    }

    private void loadJobData() {
        Intent intent = getIntent();

        // Upper-casing with Locale.ROOT makes repair or Repair match REPAIR regardless of the
        // device language.
        jobType = safeValue(intent.getStringExtra("job_type")).toUpperCase(Locale.ROOT);
        jobId = safeValue(intent.getStringExtra("job_id"));

        String customerName = safeValue(intent.getStringExtra("customer_name"));
        String coverage = safeValue(intent.getStringExtra("coverage"));
        String address = safeValue(intent.getStringExtra("address"));
        String concern = safeValue(intent.getStringExtra("concern"));
        String planName = safeValue(intent.getStringExtra("plan_name"));
        String assignedAt = safeValue(intent.getStringExtra("assigned_at"));

        if ("REPAIR".equals(jobType)) {
            jobTitleText.setText("🚨 NEW REPAIR JOB");
            jobDetailsText.setText(
                    concern.isEmpty() ? "Repair concern not specified" : concern
            );
        } else {
            // Any other type, including a missing one, is treated as an installation, so acceptJob
            // forwards only these two values.
            jobType = "INSTALLATION";
            jobTitleText.setText("🚨 NEW INSTALLATION");
            jobDetailsText.setText(
                    planName.isEmpty() ? "Installation job assigned" : planName
            );
        }

        customerNameText.setText(customerName.isEmpty() ? "-" : customerName);
        coverageText.setText(coverage.isEmpty() ? "-" : coverage);
        addressText.setText(address.isEmpty() ? "-" : address);
        assignedTimeText.setText(assignedAt.isEmpty() ? "-" : assignedAt);
    }

    private void acceptJob() {
        stopAlert();

        // The job order's notification would open this alert again.
        NotificationManagerCompat.from(this).cancel(
                OctaFirebaseMessagingService.JOB_ALERT_TAG,
                jobId.hashCode()
        );

        // Disabling the button blocks a second tap from starting the dashboard twice before finish
        // takes effect.
        acceptJobBtn.setEnabled(false);
        acceptJobBtn.setText("ACCEPTING...");

        Intent intent = new Intent(this, DashboardActivity.class);
        intent.putExtra("open_module", jobType);
        intent.putExtra("job_type", jobType);
        intent.putExtra("job_id", jobId);

        // CLEAR_TOP with SINGLE_TOP reuses a DashboardActivity already in the task and removes the
        // activities above it, instead of stacking a new one.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        );

        startActivity(intent);
        finish();
    }

    private void startAlert() {
        try {
            // Falls back to the notification sound when the device has no default alarm;
            // MediaPlayer.create returns null when the sound cannot be prepared, and the alert
            // then stays silent.
            Uri alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

            if (alarmUri == null) {
                alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }

            mediaPlayer = MediaPlayer.create(this, alarmUri);

            if (mediaPlayer != null) {
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        } catch (Exception ignored) {
        }

        try {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

            if (vibrator != null && vibrator.hasVibrator()) {
                // Starts at once, buzzes 700 ms, pauses 300 ms, does that pair again, and the
                // repeat index 0 loops the whole waveform until cancel is called.
                long[] pattern = {0, 700, 300, 700, 300};

                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Failures are swallowed so that stopping the alert never blocks accepting the job.
     */
    private void stopAlert() {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }

                mediaPlayer.release();
                // Nulling the player makes the later call from onDestroy skip the release that
                // already happened.
                mediaPlayer = null;
            }
        } catch (Exception ignored) {
        }

        try {
            if (vibrator != null) {
                vibrator.cancel();
            }
        } catch (Exception ignored) {
        }
    }

    private void showOverLockScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            );
        }

        // Keep-screen-on is added on every version, since the newer branch sets only
        // show-when-locked and turn-screen-on.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
    }

    private String safeValue(String value) {
        return value == null ? "" : value.trim();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored; the alert closes only by accepting the job.
    }

    @Override
    protected void onDestroy() {
        stopAlert();
        super.onDestroy();
    }
}
