/*
 * Tests the location foreground service. start builds the service with the start action and runs
 * one start command. While the employee is timed in and a fix exists, the service runs with an
 * ongoing foreground notification and posts the location to the server's live_locations list. It
 * stops on the stop action. Without a fix it posts nothing and keeps running, and once a fix
 * arrives with no time-in on the server, it stops itself.
 */
package com.dorvizo.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.dorvizo.stubserver.StubServer;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.time.Duration;
import java.time.LocalDate;

public class EmployeeLocationServiceTest extends AppTest {

    private static ServiceController<EmployeeLocationService> start() {
        return Robolectric.buildService(EmployeeLocationService.class,
                new Intent("com.dorvizo.employee.ACTION_START_LOCATION")).create().startCommand(0, 1);
    }

    @Test
    public void whileTimedInItPostsTheLocationInTheForegroundUntilStopped() {
        loginEmployee("EMP-0001");
        server.list("attendance").add(StubServer.obj("employee_no", "EMP-0001", "date", LocalDate.now().toString(),
                "time_in", "08:00:00", "status", "PRESENT"));
        fixAt(14.5995, 120.9842);

        ServiceController<EmployeeLocationService> controller = start();
        ShadowService service = shadowOf(controller.get());
        // The foreground notification must carry FLAG_ONGOING_EVENT, so the user cannot swipe it
        // away.
        assertTrue((service.getLastForegroundNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        waitUntil("the posted location", () -> server.find("live_locations", "employee_no", "EMP-0001") != null);
        JsonObject last = server.find("live_locations", "employee_no", "EMP-0001");
        assertEquals(120.9842, last.get("longitude").getAsDouble(), 1e-6);

        // withIntent swaps the intent on the same service instance, so the stop reaches the
        // running service.
        controller.withIntent(new Intent("com.dorvizo.employee.ACTION_STOP_LOCATION")).startCommand(0, 2);
        // Both the foreground state and the service itself must end.
        assertTrue(service.isForegroundStopped() && service.isStoppedBySelf());
    }

    @Test
    public void withoutAFixItWaitsAndWhenNotTimedInTheServerStopsIt() {
        loginEmployee("EMP-0001");
        ShadowService service = shadowOf(start().get());
        // One second of main-looper time with no fix leaves no posted location and the service
        // still running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(server.find("live_locations", "employee_no", "EMP-0001"));
        assertFalse(service.isStoppedBySelf());

        fixAt(14.5995, 120.9842);
        // Advances the main looper by sixty seconds after the fix is set. With no attendance row
        // for today, the service stops itself without ever posting a location.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitUntil("the service to stop", service::isStoppedBySelf);
        assertNull(server.find("live_locations", "employee_no", "EMP-0001"));
    }
}
