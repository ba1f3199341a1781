package com.lannonia.talrolor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.lannonia.network.ResultHandler;
import com.lannonia.network.TTApiConnector;
import com.talrolor.network.tasks.login.LoginResponseHandlerTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.device.KeystoreStandIn;

import java.net.Socket;
import java.util.concurrent.Callable;

/** Shared by the tests: the stand-in backend (stubs/server), the device's keystore, the main looper, logging in. */
public final class TestSupport {

    static {
        // Runs once, when the class first loads, so it always comes before every helper below,
        // including the first login.
        KeystoreStandIn.install();
    }

    public static final String USER = "demo", PASSWORD = "demo123";

    private TestSupport() {
    }

    /** Waits until the stand-in backend, started by the build before the tests, listens. */
    public static void awaitBackend() throws Exception {
        // Gives up after 60 s; with a 200 ms pause between tries that is about 300 connection
        // attempts.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Only reachability matters: a socket that opens is closed at once by
            // try-with-resources.
            try (Socket s = new Socket("127.0.0.1", 443)) {
                return;
            } catch (Exception e) {
                assertTrue("stand-in backend not listening on 127.0.0.1:443", System.currentTimeMillis() < end);
                Thread.sleep(200);
            }
        }
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Each pass runs whatever is already posted to the main looper. The sleep lets
            // background threads post more before the condition is checked again, for up to 30 s.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Logs in through the app's own login task; returns what its handler got (true = success). */
    public static Object login(Activity activity, String user, String password, String udid) throws Exception {
        awaitBackend();
        final Object[] result = new Object[1];
        ResultHandler handler = new ResultHandler() {
            @Override
            public void onSuccess(Object o) {
                result[0] = Boolean.TRUE;
            }

            @Override
            public void onFailure(Object o) {
                // A failure with a payload replaces an earlier Boolean.FALSE, but a null failure
                // never overwrites a recorded answer. A success always sets TRUE.
                if (result[0] == null || o != null) {
                    result[0] = o == null ? Boolean.FALSE : o;
                }
            }
        };
        TTApiConnector.getInstance(activity.getApplicationContext())
                .executeLoginTask(new LoginResponseHandlerTask(activity, handler, user, password, udid));
        idleUntil(() -> result[0] != null);
        return result[0];
    }

    /** Logs in as the demo user and opens the map screen as LoginActivity.goInside does, with the fleet loaded. */
    public static ActivityController<MainActivity> openMainActivity() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The login must succeed first, because MainActivity is opened as an already logged-in
        // screen.
        assertTrue(Boolean.TRUE.equals(login(host, USER, PASSWORD, "test-device")));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra(MenuActivity.EXTRA_LAYOUT, R.layout.main_activity);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // setup() returns before the fleet arrives, so this waits until initialVehicles is set.
        idleUntil(() -> controller.get().initialVehicles != null);
        return controller;
    }
}
