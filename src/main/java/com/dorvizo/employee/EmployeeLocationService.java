/*
 * onStartCommand either stops on the stop action or (re)enters the foreground, builds its clients
 * once and restarts a single repeating loop. The loop is one Runnable on a main-thread Handler:
 * each round reschedules itself first and then requests one fresh fix, so the rhythm holds whether
 * the fix or the upload succeeds. The token is read again every round, which lets a logout end
 * tracking without a stop intent. stopTracking and onDestroy both remove the pending round, so no
 * send runs after the service ends.
 */
package com.dorvizo.employee;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Live location while timed in. Started by FaceVerifyActivity after time in (ACTION_START_LOCATION,
 * also a sticky restart) as a foreground service with an ongoing notification; it posts the
 * device's location every INTERVAL_MS until ACTION_STOP_LOCATION (after time out), an empty token,
 * or a 401/403 reply (session ended, or the server no longer tracks this employee).
 */
public class EmployeeLocationService extends Service {

    /**
     * An intent with this action makes onStartCommand stop tracking instead of starting it.
     */
    public static final String ACTION_STOP_LOCATION = "com.dorvizo.employee.ACTION_STOP_LOCATION";

    private static final String CHANNEL_ID = "employee_live_location";
    private static final int NOTIFICATION_ID = 4101;
    /**
     * One minute between rounds.
     */
    private static final long INTERVAL_MS = 60_000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks finds every posted copy of it.
     */
    private final Runnable sendLocation = this::sendLocation;
    private FusedLocationProviderClient fusedLocationClient;
    private MobileApi mobileApi;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which falls through and starts tracking again.
        if (intent != null && ACTION_STOP_LOCATION.equals(intent.getAction())) {
            stopTracking();
            return START_NOT_STICKY;
        }
        // Notification channels exist from API 26; creating one with an existing id leaves it in
        // place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Live location", NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_location_notification)
                .setContentTitle("Attendance location")
                .setContentText("Sharing your location while you are timed in.")
                .setOngoing(true)
                .build());
        // Clients are made once per service instance, so later start commands reuse them and keep
        // the base URL from the first start.
        if (fusedLocationClient == null) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            mobileApi = ApiClient.getClient().create(MobileApi.class);
        }
        // Removing before posting keeps repeated start commands from running parallel loops; the
        // post sends one round at once.
        handler.removeCallbacks(sendLocation);
        handler.post(sendLocation);
        return START_STICKY;
    }

    @SuppressLint("MissingPermission")
    private void sendLocation() {
        // Read each round, so a cleared token stops the service at the next round.
        String token = getSharedPreferences("employee_app", MODE_PRIVATE).getString("token", "");
        if (token.trim().isEmpty()) {
            stopTracking();
            return;
        }
        // Scheduled before asking for a fix, so the next round happens even if this one gets
        // nothing.
        handler.postDelayed(sendLocation, INTERVAL_MS);
        // No fix this round: the next round tries again.
        fusedLocationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, new CancellationTokenSource().getToken())
                .addOnSuccessListener(location -> {
                    if (location == null) {
                        return;
                    }
                    Map<String, Object> body = new HashMap<>();
                    body.put("latitude", location.getLatitude());
                    body.put("longitude", location.getLongitude());
                    // Accuracy is sent only when the fix carries one, widened from float to
                    // double.
                    if (location.hasAccuracy()) {
                        body.put("accuracy", (double) location.getAccuracy());
                    }
                    mobileApi.updateEmployeeLiveLocation("Bearer " + token.trim(), body).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            // Other status codes and network failures are ignored; the next round
                            // simply sends again.
                            if (response.code() == 401 || response.code() == 403) {
                                stopTracking();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                        }
                    });
                });
    }

    private void stopTracking() {
        handler.removeCallbacks(sendLocation);
        // Passing true also removes the ongoing notification.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(sendLocation);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
