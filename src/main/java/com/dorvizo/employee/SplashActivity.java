/*
 * Shows the splash screen, wipes stored preferences once per install, then asks the server whether
 * a newer build exists before sending the user on. checkAppVersion enqueues a Retrofit call. Its
 * callback either hands the update dialog to AppUpdater or calls continueToApp, which queues
 * openNextScreen on the main handler after a delay. Three flags, versionCheckStarted,
 * updateDialogShown and navigationStarted, are shared by every step, and each step returns early
 * once the dialog is up or navigation has begun. openNextScreen reads the saved login state and
 * opens a customer dashboard, the employee dashboard or the login screen.
 */
package com.dorvizo.employee;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends AppCompatActivity {

    /**
     * Used as the preferences file name, as the install-marker prefix, and as the app identifier
     * sent to the version API.
     */
    private static final String APP_NAME = "employee_app";
    private static final String STATE_VERSION_CHECKED = "state_version_checked";

    /**
     * Milliseconds between setting the final status text and navigating, so that text stays
     * visible for 1.5 seconds.
     */
    private static final long SPLASH_DELAY = 1500L;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance is needed so removeCallbacks can find and drop a queued
     * navigation; a fresh lambda on each call would not match the one already posted.
     */
    private final Runnable navigationRunnable = this::openNextScreen;

    private MobileApi mobileApi;
    private AppUpdater appUpdater;
    private Call<ResponseBody> versionCheckCall;

    private TextView txtVersion;
    private TextView txtLoading;
    private TextView txtDownloadPercent;

    private ProgressBar progressChecking;
    private ProgressBar progressDownload;

    private boolean versionCheckStarted = false;
    /**
     * True while AppUpdater's dialog is showing; every navigation step checks it so the splash
     * cannot leave underneath the dialog.
     */
    private boolean updateDialogShown = false;
    /**
     * Set once, just before the next activity is started; after that every callback and scheduling
     * step is ignored.
     */
    private boolean navigationStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // Views must be bound before initializeUpdater hands them to AppUpdater, and preferences
        // must be reset before anything reads the login state.
        initializeViews();
        resetSessionOnFreshInstall();
        initializeApi();
        initializeUpdater();

        // A recreated activity, for example after rotation, restores this flag. It is saved as
        // true only once navigation has begun, because onDestroy cancels an unfinished check and
        // a pending navigation, so the new activity must check again.
        if (savedInstanceState != null) {
            versionCheckStarted =
                    savedInstanceState.getBoolean(STATE_VERSION_CHECKED, false);
        }

        if (!versionCheckStarted) {
            versionCheckStarted = true;
            checkAppVersion();
        }
    }

    private void initializeViews() {
        txtVersion = findViewById(R.id.txtVersion);
        txtLoading = findViewById(R.id.txtLoading);
        txtDownloadPercent = findViewById(R.id.txtDownloadPercent);

        progressChecking = findViewById(R.id.progressChecking);
        progressDownload = findViewById(R.id.progressDownload);

        txtVersion.setText("Version 2.9");
    }

    /**
     * The marker sits in the no-backup directory, so a reinstall whose preferences were restored
     * from backup still finds no marker and starts logged out. If the marker cannot be created,
     * the preferences are cleared again on every launch.
     */
    private void resetSessionOnFreshInstall() {
        File installMarker = new File(getNoBackupFilesDir(), APP_NAME + "_installed.marker");

        if (installMarker.exists()) {
            return;
        }

        SharedPreferences prefs = getSharedPreferences(APP_NAME, MODE_PRIVATE);

        // clear() removes every key in the file, including the login token and login type read
        // later by openNextScreen.
        prefs.edit()
                .clear()
                .apply();

        try {
            boolean created = installMarker.createNewFile();

            if (!created) {
                Log.w("SplashActivity", "Install marker was not created.");
            }
        } catch (Exception exception) {
            Log.e("SplashActivity", "Unable to create install marker.", exception);
        }
    }

    private void initializeApi() {
        mobileApi = ApiClient.getClient()
                .create(MobileApi.class);
    }

    private void initializeUpdater() {
        appUpdater = new AppUpdater(
                this,
                progressChecking,
                progressDownload,
                txtDownloadPercent,
                txtLoading
        );
    }

    private void checkAppVersion() {
        // Guards against a second check after the dialog is up, after navigation has begun, or on
        // an activity that is closing.
        if (navigationStarted || updateDialogShown || isFinishing() || isDestroyed()) {
            return;
        }

        txtLoading.setText("Checking for updates...");

        // Cancelling the older call makes its callback see isCanceled() and return, so only the
        // newest response can drive navigation.
        if (versionCheckCall != null) {
            versionCheckCall.cancel();
        }

        // Compared against the server's latest_version_code below; an update counts only when the
        // server reports a strictly larger code.
        final int currentVersionCode = 19;

        Log.d(
                "APP_UPDATE",
                "Installed version: 2.9 | Code: "
                        + currentVersionCode
        );

        versionCheckCall = mobileApi.checkMobileAppVersion(
                APP_NAME,
                currentVersionCode
        );

        versionCheckCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(
                    Call<ResponseBody> call,
                    Response<ResponseBody> response
            ) {
                // Drops responses for a cancelled call or for an activity that has already moved
                // on or is closing.
                if (call.isCanceled()
                        || navigationStarted
                        || isFinishing()
                        || isDestroyed()) {
                    return;
                }

                try {
                    // For non-2xx replies the error body is still read, so the server's message is
                    // logged and parsed, but the success check below still fails.
                    String responseText = readResponseText(response);

                    Log.d(
                            "APP_UPDATE",
                            "HTTP: "
                                    + response.code()
                                    + " | Response: "
                                    + responseText
                    );

                    if (responseText == null || responseText.trim().isEmpty()) {
                        continueToApp("Unable to check updates.");
                        return;
                    }

                    JSONObject json = new JSONObject(responseText);

                    // Both conditions are needed: for example, HTTP 500 with {"success":true} is
                    // still treated as a failed check.
                    boolean success =
                            response.isSuccessful()
                                    && json.optBoolean("success", false);

                    boolean updateAvailable =
                            json.optBoolean("update_available", false);

                    // Defaulting to the installed code means a missing field reads as "nothing
                    // newer" and leads to the up-to-date branch.
                    int latestVersionCode =
                            json.optInt("latest_version_code", currentVersionCode);

                    Log.d(
                            "APP_UPDATE",
                            "Success: "
                                    + success
                                    + " | Update: "
                                    + updateAvailable
                                    + " | Installed: "
                                    + currentVersionCode
                                    + " | Latest: "
                                    + latestVersionCode
                    );

                    if (!success) {
                        continueToApp("Unable to check updates.");
                        return;
                    }

                    // For example, update_available true with latest_version_code 19 is treated as
                    // up to date, because 19 is not greater than 19.
                    if (!updateAvailable || latestVersionCode <= currentVersionCode) {
                        continueToApp("Application is up to date.");
                        return;
                    }

                    if (updateDialogShown) {
                        return;
                    }

                    // Setting the flag before the dialog makes continueToApp, scheduleNextScreen and
                    // openNextScreen all return early. Removing the callback drops any navigation
                    // already queued.
                    updateDialogShown = true;
                    mainHandler.removeCallbacks(navigationRunnable);

                    txtLoading.setText("New update available.");
                    showUpdateDialog(json);

                } catch (Exception exception) {
                    // A body that is not valid JSON throws in the JSONObject constructor and lands
                    // here, so the user still goes on to the app.
                    Log.e("APP_UPDATE", "Version response error.", exception);
                    continueToApp("Unable to check updates.");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                if (call.isCanceled()
                        || navigationStarted
                        || isFinishing()
                        || isDestroyed()) {
                    return;
                }

                // Network errors and timeouts do not block the user; after the status message,
                // navigation proceeds as usual.
                Log.e("APP_UPDATE", "Version API failed.", throwable);

                continueToApp("Unable to connect to update server.");
            }
        });
    }

    /**
     * Reads every dialog text from the response, each with its own default; only apk_url is
     * required for the dialog to appear.
     */
    private void showUpdateDialog(JSONObject json) {
        final String versionName =
                json.optString("latest_version_name", "");

        final String apkUrl =
                json.optString("apk_url", "").trim();

        final String changelog =
                json.optString("changelog", "");

        final String fileName =
                json.optString("file_name", "");

        final String downloadTitle =
                json.optString("download_title", "OCTAPAY Employee Update");

        final String downloadDescription =
                json.optString(
                        "download_description",
                        "Downloading the latest employee application."
                );

        final boolean isRequired =
                json.optBoolean("is_required", false);

        final String dialogTitle =
                json.optString("dialog_title", "New Version Available");

        final String updateButtonText =
                json.optString("update_button_text", "UPDATE NOW");

        final String laterButtonText =
                json.optString("later_button_text", "REMIND ME LATER");

        // The flag must be cleared first, because continueToApp returns at once while
        // updateDialogShown is true.
        if (apkUrl.isEmpty()) {
            updateDialogShown = false;
            continueToApp("Update file is unavailable.");
            return;
        }

        try {
            appUpdater.showUpdateDialog(
                    dialogTitle,
                    versionName,
                    changelog,
                    apkUrl,
                    fileName,
                    downloadTitle,
                    downloadDescription,
                    isRequired,
                    updateButtonText,
                    laterButtonText,
                    () -> {
                        // Runs when AppUpdater reports the user went on without updating; the flag
                        // is cleared first for the same reason as above.
                        updateDialogShown = false;
                        continueToApp("Continuing to application...");
                    }
            );

        } catch (Exception exception) {
            Log.e("APP_UPDATE", "Unable to show update dialog.", exception);

            updateDialogShown = false;
            continueToApp("Unable to open update dialog.");
        }
    }

    /**
     * Picks body() for 2xx replies and errorBody() otherwise, and returns an empty string when
     * neither exists, which the caller treats as a failed check. string() consumes the body, so it
     * can be read only once.
     */
    private String readResponseText(Response<ResponseBody> response) throws Exception {
        ResponseBody responseBody;

        if (response.isSuccessful()) {
            responseBody = response.body();
        } else {
            responseBody = response.errorBody();
        }

        if (responseBody == null) {
            return "";
        }

        return responseBody.string();
    }

    /**
     * Shows the given status and queues navigation. It does nothing while the dialog is up or
     * after navigation has begun.
     */
    private void continueToApp(String status) {
        if (navigationStarted
                || updateDialogShown
                || isFinishing()
                || isDestroyed()) {
            return;
        }

        txtLoading.setText(status);
        scheduleNextScreen();
    }

    private void scheduleNextScreen() {
        if (navigationStarted
                || updateDialogShown
                || isFinishing()
                || isDestroyed()) {
            return;
        }

        // Removing first keeps at most one navigation queued: a repeated call restarts the 1.5
        // second delay instead of adding a second run.
        mainHandler.removeCallbacks(navigationRunnable);
        mainHandler.postDelayed(
                navigationRunnable,
                SPLASH_DELAY
        );
    }

    private void openNextScreen() {
        if (navigationStarted
                || updateDialogShown
                || isFinishing()
                || isDestroyed()) {
            return;
        }

        // Set before any activity starts, so a second run of the runnable returns at the guard
        // above.
        navigationStarted = true;

        SharedPreferences prefs =
                getSharedPreferences(APP_NAME, MODE_PRIVATE);

        boolean isLoggedIn =
                prefs.getBoolean("is_logged_in", false);

        String token =
                prefs.getString("token", "");

        String loginType =
                prefs.getString("login_type", "");

        // A session needs both the logged-in flag and a non-blank token, and login_type, compared
        // without regard to case, picks the dashboard. A session with any other login_type falls
        // through to the logout below.
        if (isLoggedIn
                && token != null
                && !token.trim().isEmpty()) {

            if ("CUSTOMER".equalsIgnoreCase(loginType)) {
                startActivity(new Intent(
                        SplashActivity.this,
                        CustomerDashboardActivity.class
                ));

                finish();
                return;
            }

            if ("EMPLOYEE".equalsIgnoreCase(loginType)) {
                startActivity(new Intent(
                        SplashActivity.this,
                        DashboardActivity.class
                ));

                finish();
                return;
            }
        }

        // Clears any partial session so the login screen starts from a logged-out state;
        // customer_token is removed too.
        prefs.edit()
                .putBoolean("is_logged_in", false)
                .remove("token")
                .remove("customer_token")
                .remove("login_type")
                .apply();

        startActivity(new Intent(
                SplashActivity.this,
                LoginActivity.class
        ));

        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Asks AppUpdater to carry on with a pending install when the user returns to this screen,
        // unless navigation has already begun.
        if (appUpdater != null && !navigationStarted) {
            appUpdater.resumeInstallIfPending();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_VERSION_CHECKED, versionCheckStarted && navigationStarted);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Dropping the queued runnable stops a delayed startActivity from a destroyed activity,
        // and cancelling the call makes its callback return early.
        mainHandler.removeCallbacks(navigationRunnable);

        if (versionCheckCall != null) {
            versionCheckCall.cancel();
        }

        super.onDestroy();
    }
}
