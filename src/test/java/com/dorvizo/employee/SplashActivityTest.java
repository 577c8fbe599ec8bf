/*
 * Covers the splash screen's two jobs: checking app_versions on the server for a newer build, and
 * routing to login or to a stored session's dashboard. The update test does the DownloadManager's
 * work by hand, then expects an installer intent. The other tests check routing with no session,
 * with a stored customer session, and after the activity is recreated during the check.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.dorvizo.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

public class SplashActivityTest extends AppTest {

    @Test
    public void upToDateAppWithNoSessionShowsVersionAndRoutesToLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // The label shows the installed version name. No app_versions row is newer, so the splash
        // goes on to login.
        assertEquals("Version 2.9", ((TextView) splash.findViewById(R.id.txtVersion)).getText().toString());
        Intent next = waitForStarted(splash);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void storedCustomerSessionRoutesToCustomerDashboard() throws Exception {
        // Makes this start count as not a fresh install, so the customer session stored next is
        // restored rather than ignored.
        new File(context().getNoBackupFilesDir(), "employee_app_installed.marker").createNewFile();
        loginCustomer("CUST-0001");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(CustomerDashboardActivity.class.getName(), waitForStarted(splash).getComponent().getClassName());
    }

    /**
     * Robolectric's DownloadManager only records the request, so the test does the system's part:
     * it fetches the named URL from the server into the requested file and marks the download done.
     */
    @Test
    public void newerVersionShowsUpdateDialogAndDownloadsTheFileForTheInstaller() throws Exception {
        // The row has version_code 20, higher than the installed build, so the splash offers the
        // update. is_required is false.
        server.list("app_versions").add(StubServer.obj("app_name", "employee_app", "version_code", 20,
                "version_name", "3.0", "file_name", "employee-3.0.apk", "changelog", "Faster sign-in.", "is_required", false));
        // Makes the install-packages permission check pass, so the update flow goes on to the
        // download.
        shadowOf(context().getPackageManager()).setCanRequestPackageInstalls(true);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitUntil("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog message is the version name, a blank line, then the changelog.
        assertEquals("Version 3.0\n\nFaster sign-in.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        ShadowDownloadManager downloads = shadowOf((DownloadManager) context().getSystemService(Context.DOWNLOAD_SERVICE));
        waitUntil("the download request", () -> downloads.getRequestCount() == 1);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        // The download URL is the server base, then storage/apk/, then the row's file_name.
        assertEquals(server.baseUrl() + "storage/apk/employee-3.0.apk", request.getUri().toString());
        byte[] apk;
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            apk = in.readAllBytes();
        }
        File destination = new File(request.getDestination().getPath());
        // The app asks for the file in its external Downloads folder, under the same file name.
        assertEquals(new File(context().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "employee-3.0.apk"), destination);
        Files.write(destination.toPath(), apk);
        // No completion broadcast is sent before the wait below, so the app has to notice the
        // successful status by querying the download itself.
        request.setTotalSize(apk.length);
        request.setBytesSoFar(apk.length);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);

        Intent install = waitForStarted(splash);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is offered through the app's content provider URI, not a file path, with the
        // package-archive MIME type.
        assertEquals("content://com.dorvizo.employee.provider/downloads/employee-3.0.apk", install.getData().toString());
        assertArrayEquals(apk, Files.readAllBytes(destination.toPath()));

        // The system's completion broadcast for the same download opens no second installer.
        context().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void recreatedWhileCheckingStillRoutesToLogin() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // recreate() replaces the activity while its check is running. The new instance still has
        // to route to login.
        controller.recreate();

        assertEquals(LoginActivity.class.getName(), waitForStarted(controller.get()).getComponent().getClassName());
    }
}
