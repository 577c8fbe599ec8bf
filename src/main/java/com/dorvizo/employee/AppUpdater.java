/*
 * Runs an in-app update on splash-screen widgets: a dialog offers the new version, DownloadManager
 * saves the APK into the app's external Downloads directory, and the package installer opens on
 * that file. Progress is polled every 300 ms on the main thread, and a download-complete broadcast
 * receiver acts as a second signal. Whichever sees success first stops polling and schedules
 * installation; the receiver returns early once polling has stopped. If install permission is
 * missing, the file stays in pendingApkFile, and resumeInstallIfPending installs it later.
 */
package com.dorvizo.employee;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

public class AppUpdater {

    /**
     * Used for the dialog, for system services, for registering the receiver and for starting the
     * settings and installer activities.
     */
    private final Context context;

    /**
     * Any of the four splash views may be null, and every UI update checks each one before use.
     */
    private final ProgressBar splashChecking;
    private final ProgressBar splashProgress;
    private final TextView splashPercent;
    private final TextView splashStatus;

    /**
     * Stays -1 until enqueue returns; both the poller and the receiver match downloads against
     * this id.
     */
    private long downloadId = -1L;
    private Handler handler;
    /**
     * Non-null only while polling is active. stopProgressWatcher nulls it, which tells both the
     * poll loop and the receiver that polling has ended.
     */
    private Runnable progressRunnable;
    /**
     * Set when a download finishes or when permission is missing, and cleared just before the
     * installer is started.
     */
    private File pendingApkFile = null;

    public AppUpdater(
            Context context,
            ProgressBar splashChecking,
            ProgressBar splashProgress,
            TextView splashPercent,
            TextView splashStatus
    ) {
        this.context = context;
        this.splashChecking = splashChecking;
        this.splashProgress = splashProgress;
        this.splashPercent = splashPercent;
        this.splashStatus = splashStatus;
    }

    public void showUpdateDialog(
            String title,
            String latestVersion,
            String releaseNotes,
            String updateUrl,
            String fileName,
            String notificationTitle,
            String notificationDescription,
            boolean forceUpdate,
            String updateButtonText,
            String laterButtonText,
            Runnable onLater
    ) {
        // The message is "Version " plus the version, a blank line, then the notes.
        String message = "Version " + latestVersion + "\n\n" + releaseNotes;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setIcon(R.mipmap.ic_launcher);
        // With forceUpdate the dialog cannot be dismissed with back or an outside tap, and it has
        // no Later button, so Update is the only choice; onLater runs only from Later.
        builder.setCancelable(!forceUpdate);

        builder.setPositiveButton(updateButtonText, (dialog, which) -> {
            downloadApk(
                    updateUrl,
                    fileName,
                    notificationTitle,
                    notificationDescription
            );
        });

        if (!forceUpdate) {
            builder.setNegativeButton(laterButtonText, (dialog, which) -> {
                dialog.dismiss();

                if (onLater != null) {
                    onLater.run();
                }
            });
        }

        builder.show();
    }

    private void downloadApk(
            String updateUrl,
            String fileName,
            String notificationTitle,
            String notificationDescription
    ) {
        try {
            showDownloadState();

            // Without a file name the last URL segment is used: ".../files/app.apk" gives
            // "app.apk", and any query string stays part of it.
            String finalFileName = fileName == null || fileName.trim().isEmpty()
                    ? updateUrl.substring(updateUrl.lastIndexOf("/") + 1)
                    : fileName;

            // resolveInside throws if the name leads outside the directory; the catch below
            // reports that as a failed download.
            File destinationFile = resolveInside(
                    context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                    finalFileName
            );

            // Removes any earlier file at the same path before the new download targets it.
            if (destinationFile.exists()) {
                destinationFile.delete();
            }

            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse(updateUrl)
            );

            request.setTitle(notificationTitle);
            request.setDescription(notificationDescription);
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            );
            request.setDestinationUri(Uri.fromFile(destinationFile));

            DownloadManager downloadManager = (DownloadManager)
                    context.getSystemService(Context.DOWNLOAD_SERVICE);

            // enqueue returns at once, and the transfer runs in the system download service.
            downloadId = downloadManager.enqueue(request);

            startProgressWatcher(downloadManager, destinationFile);
            registerDownloadReceiver(destinationFile);

        } catch (Exception error) {
            // Any setup error, such as a bad URL, an invalid name or a missing service, ends here
            // with a status line and a toast.
            setSplashStatus("Update download failed.");
            Toast.makeText(
                    context,
                    "Update download failed.",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so a name like "../x.apk" fails the prefix
     * check. The trailing separator stops a sibling such as "Download2" from matching "Download".
     * When baseDir is null, both the file and the base resolve against the working directory.
     */
    private static File resolveInside(File baseDir, String name) throws IOException {
        File file = new File(baseDir, name);
        File base = baseDir != null ? baseDir : new File("").getAbsoluteFile();
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name");
        }
        return file;
    }

    private void showDownloadState() {
        // Posted to the main looper so the widgets are touched only on the UI thread, whatever
        // thread calls this.
        new Handler(Looper.getMainLooper()).post(() -> {

            if (splashChecking != null) {
                splashChecking.setVisibility(View.GONE);
            }

            if (splashProgress != null) {
                splashProgress.setVisibility(View.VISIBLE);
                splashProgress.setProgress(0);
            }

            if (splashPercent != null) {
                splashPercent.setVisibility(View.VISIBLE);
                splashPercent.setText("0%");
            }

            if (splashStatus != null) {
                splashStatus.setText("Starting download...");
            }
        });
    }

    private void startProgressWatcher(DownloadManager downloadManager, File apkFile) {
        handler = new Handler(Looper.getMainLooper());

        progressRunnable = new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;

                try {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);

                    cursor = downloadManager.query(query);

                    if (cursor != null && cursor.moveToFirst()) {
                        int status = cursor.getInt(
                                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                        );

                        long downloadedBytes = cursor.getLong(
                                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                        );

                        long totalBytes = cursor.getLong(
                                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                        );

                        // The total is unknown (not above 0) until the server reports a length, so
                        // only text is shown. For 5,242,880 of 10,485,760 bytes, the sum gives 50
                        // and the text "5.0 MB / 10.0 MB"; multiplying first keeps integer
                        // precision.
                        if (totalBytes > 0) {
                            int progress = (int) ((downloadedBytes * 100) / totalBytes);
                            updateSplashProgress(
                                    progress,
                                    formatSize(downloadedBytes) + " / " + formatSize(totalBytes)
                            );
                        } else {
                            setSplashStatus("Downloading update...");
                        }

                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            updateSplashProgress(100, "Preparing installer...");

                            // Stopping first nulls progressRunnable, so the reschedule below is
                            // skipped and the receiver returns early. Installation then runs 700
                            // ms later on the main thread.
                            stopProgressWatcher();
                            pendingApkFile = apkFile;

                            new Handler(Looper.getMainLooper()).postDelayed(
                                    () -> installApk(apkFile),
                                    700
                            );
                        }

                        if (status == DownloadManager.STATUS_FAILED) {
                            // A failed download only stops polling and reports the failure; it is
                            // not retried.
                            stopProgressWatcher();
                            setSplashStatus("Download failed. Please try again.");
                            Toast.makeText(context, "Download failed.", Toast.LENGTH_LONG).show();
                        }
                    }

                } catch (Exception ignored) {
                } finally {
                    if (cursor != null) {
                        // The cursor is closed on every pass, including when the query throws.
                        cursor.close();
                    }
                }

                // Keeps polling until stopProgressWatcher() clears the runnable
                if (handler != null && progressRunnable != null) {
                    // The run is repeated every 300 ms.
                    handler.postDelayed(this, 300);
                }
            }
        };

        handler.post(progressRunnable);
    }

    private void registerDownloadReceiver(File apkFile) {
        // Broadcasts for other download ids are ignored. The receiver unregisters itself on the
        // first broadcast that matches.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                long completedId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID,
                        -1L
                );

                if (completedId == downloadId) {
                    try {
                        // Unregistering can throw if the receiver is already gone, and that is
                        // ignored.
                        context.unregisterReceiver(this);
                    } catch (Exception ignored) {
                    }

                    // The broadcast also comes for a failed download, which the watcher reports. A
                    // stopped watcher has already scheduled the installer.
                    DownloadManager downloadManager = (DownloadManager)
                            context.getSystemService(Context.DOWNLOAD_SERVICE);

                    if (progressRunnable == null
                            || downloadManager.getUriForDownloadedFile(downloadId) == null) {
                        return;
                    }

                    // From here the receiver does what the poller would do on success: stop
                    // polling, show 100% and schedule the same delayed install.
                    stopProgressWatcher();
                    updateSplashProgress(100, "Preparing installer...");

                    pendingApkFile = apkFile;

                    new Handler(Looper.getMainLooper()).postDelayed(
                            () -> installApk(apkFile),
                            700
                    );
                }
            }
        };

        IntentFilter filter = new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE
        );

        // On API 33 and later, registerReceiver takes an export flag; not-exported keeps other
        // apps from sending broadcasts to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                    receiver,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED
            );
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    private void updateSplashProgress(int progress, String statusText) {
        // Each call also hides the checking spinner, so progress works even if showDownloadState
        // has not run yet.
        new Handler(Looper.getMainLooper()).post(() -> {

            if (splashChecking != null) {
                splashChecking.setVisibility(View.GONE);
            }

            if (splashProgress != null) {
                splashProgress.setVisibility(View.VISIBLE);
                splashProgress.setProgress(progress);
            }

            if (splashPercent != null) {
                splashPercent.setVisibility(View.VISIBLE);
                splashPercent.setText(progress + "%");
            }

            if (splashStatus != null) {
                splashStatus.setText(statusText);
            }
        });
    }

    private void setSplashStatus(String statusText) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (splashStatus != null) {
                splashStatus.setText(statusText);
            }
        });
    }

    private void stopProgressWatcher() {
        // removeCallbacks drops a queued poll, and nulling progressRunnable stops a running poll
        // from rescheduling itself. A second call does nothing.
        if (handler != null && progressRunnable != null) {
            handler.removeCallbacks(progressRunnable);
            progressRunnable = null;
        }
    }

    /**
     * Meant for when the user returns from the permission settings; does nothing if no file is
     * pending or the file has been deleted.
     */
    public void resumeInstallIfPending() {
        if (pendingApkFile != null && pendingApkFile.exists()) {
            installApk(pendingApkFile);
        }
    }

    private void installApk(File apkFile) {
        try {
            if (!apkFile.exists()) {
                setSplashStatus("APK file not found.");
                return;
            }

            boolean canInstall = context.getPackageManager().canRequestPackageInstalls();

            if (!canInstall) {
                // Without permission, the user is sent to this app's unknown-sources settings page
                // and the file stays pending. NEW_TASK is needed because the context may not be an
                // activity.
                pendingApkFile = apkFile;
                setSplashStatus("Allow install permission, then return to app.");

                Intent settingsIntent = new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES
                );
                settingsIntent.setData(Uri.parse("package:" + context.getPackageName()));
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(settingsIntent);
                return;
            }

            setSplashStatus("Opening installer...");

            // The authority is the package name plus ".provider" and must match a declared
            // FileProvider. A file outside its configured paths makes getUriForFile throw, which
            // ends in the catch below.
            Uri apkUri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".provider",
                    apkFile
            );

            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Cleared before the installer starts, so a later resumeInstallIfPending does not
            // reopen it.
            pendingApkFile = null;
            context.startActivity(installIntent);

        } catch (Exception error) {
            setSplashStatus("Cannot install update.");
            Toast.makeText(
                    context,
                    "Cannot install update.",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Uses 1024-based units with one decimal: 500 gives "500 B", 1536 gives "1.5 KB" and 1048576
     * gives "1.0 MB". String.format uses the default locale, so the decimal separator can vary.
     */
    private String formatSize(long bytes) {
        if (bytes >= 1024 * 1024) {
            return String.format("%.1f MB", bytes / (1024f * 1024f));
        }

        if (bytes >= 1024) {
            return String.format("%.1f KB", bytes / 1024f);
        }

        return bytes + " B";
    }
}
