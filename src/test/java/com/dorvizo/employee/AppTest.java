package com.dorvizo.employee;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.FileProvider;

import com.dorvizo.stubserver.StubServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: one stand-in server for the JVM, its data reset before each test, and a
 * wait that runs the main looper while replies come in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    protected static StubServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = new StubServer(new File("stubs/server/data"));
            server.start(0);
            System.setProperty("dorvizo.server.url", server.baseUrl());
        } else {
            server.reset();
        }
        // FileProvider keeps the roots it read first in a static map; each test has its own cache dir.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Releases the camera stand-in, so no screen of this test keeps getting frames in the next one. */
    @After
    public void releaseCamera() throws Exception {
        ProcessCameraProvider.getInstance(context()).get().unbindAll();
        System.clearProperty("camera.picture");
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        return context().getSharedPreferences("employee_app", Context.MODE_PRIVATE);
    }

    /** Stores an employee session as face quick login does, with a server token for that employee. */
    protected static String loginEmployee(String employeeNo) {
        JsonObject employee = server.find(StubServer.EMPLOYEE, "employee_no", employeeNo);
        String token = server.issueToken(StubServer.EMPLOYEE, employee);
        prefs().edit()
                .putString("token", token)
                .putString("login_type", "EMPLOYEE")
                .putBoolean("is_logged_in", true)
                .putInt("employee_id", employee.get("id").getAsInt())
                .putString("employee_no", employeeNo)
                .putString("employee_name", employee.get("full_name").getAsString())
                .putString("employee_email", employee.get("email").getAsString())
                .commit();
        return token;
    }

    /** Stores a customer session as password login does, with a server token for that customer. */
    protected static String loginCustomer(String customerNo) {
        JsonObject customer = server.find(StubServer.CUSTOMER, "customer_no", customerNo);
        String token = server.issueToken(StubServer.CUSTOMER, customer);
        prefs().edit()
                .putBoolean("is_logged_in", true)
                .putString("login_type", "CUSTOMER")
                .putString("token", token)
                .putString("customer_token", token)
                .putInt("customer_id", customer.get("id").getAsInt())
                .putString("customer_no", customerNo)
                .putString("customer_name", customer.get("full_name").getAsString())
                .putString("customer_email", customer.get("email").getAsString())
                .putString("customer_status", customer.get("status").getAsString())
                .commit();
        return token;
    }

    /** Gives the device a GPS fix, which the location stand-in answers with. */
    protected static void fixAt(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(8f);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most thirty seconds of real time. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** Waits until the activity starts another activity, and returns that intent. */
    protected static Intent waitForStarted(Activity activity) {
        Intent[] started = new Intent[1];
        waitUntil("an activity to start", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Waits until the activity starts that screen, passing over what it started before (a permission request). */
    protected static void waitForStarted(Activity activity, Class<? extends Activity> screen) {
        waitUntil(screen.getSimpleName() + " to start", () -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName());
        });
    }
}
