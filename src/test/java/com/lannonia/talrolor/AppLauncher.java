/*
 * start drives one run and hands each screen to show. show drains the main looper, prints the
 * visible text tree through print and renders the decor view into a PNG named after its second
 * argument. The optional login step sends a raw tap to the button, then waits until either a next
 * activity is started or the login screen finishes.
 */
package com.lannonia.talrolor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: hosts the app under Robolectric, launches the manifest's launcher activity with the
 * stand-in backend running, grants the permissions it asks for (the user's part), runs the main
 * looper and prints what the screen shows, saving a screenshot under target/. With
 * -Dlauncher.user and -Dlauncher.password it also types them, presses login and shows the next screen.
 * Not a test: its name keeps it out of the normal test run (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        TestSupport.awaitBackend();
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so it starts with the permissions already held.
        shadowOf(app).grantPermissions(LoginActivity.retrievePermissions(app));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is read from the package's launch intent, so the run follows whichever
        // activity the manifest marks as the launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so the first screen is laid
        // out before show.
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        show(screen, "1");

        String user = System.getProperty("launcher.user");
        // Only a login screen gets credentials; any other launcher is shown once and the run ends.
        if (user != null && screen instanceof LoginActivity) {
            ((TextView) screen.findViewById(R.id.etUsername)).setText(user);
            ((TextView) screen.findViewById(R.id.etPassword)).setText(System.getProperty("launcher.password", ""));
            View login = screen.findViewById(R.id.btnLogin);
            long now = SystemClock.uptimeMillis();
            // A down and an up at the same time and point make a tap through the view's touch
            // handling, not just a call to its click listener.
            login.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            login.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
            final Intent[] next = new Intent[1];
            // getNextStartedActivity removes the intent it returns, so the lambda keeps it in the
            // one-element array for use below. The wait also ends if the login screen finishes
            // without starting anything.
            TestSupport.idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null || screen.isFinishing());
            // With no started activity, or an intent without a component, the login screen itself
            // is shown as screen 2.
            if (next[0] != null && next[0].getComponent() != null) {
                Activity inside = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
                // Three seconds of looper draining, 50 ms apart, give the next screen time to post
                // the results of its background loads before the snapshot.
                long end = System.currentTimeMillis() + 3000;
                while (System.currentTimeMillis() < end) {
                    shadowOf(android.os.Looper.getMainLooper()).idle();
                    Thread.sleep(50);
                }
                show(inside, "2");
            } else {
                show(screen, "2");
            }
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        print(root, "");
        // A view that was never laid out has width or height 0, which createBitmap rejects, so
        // each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream cannot create the
        // file unless target already exists.
        File file = new File("target/screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // A hidden view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Each level adds two spaces, so the printed lines mirror the nesting of the view
            // tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
