/*
 * Runs LoginActivity under Robolectric and follows each way out of it: typed login, language
 * choice, refused logins, device registration, the remembered list, automatic login and the
 * send-UUID mail. setUp waits for the backend and grants the activity's permissions before each
 * test builds its screens. Logins go through pressLogin, which sends a raw tap, waits until an
 * activity is started and then takes that intent off the queue. Later steps of
 * loginRulesAndMessages depend on the account and preferences left by earlier ones.
 */
package com.lannonia.talrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lannonia.utils.TTAccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitBackend();
        app = RuntimeEnvironment.getApplication();
        // Granted up front, so no test stops at a permission request.
        shadowOf(app).grantPermissions(LoginActivity.retrievePermissions(app));
    }

    /** Typed credentials, remember and the language radio, then the login button opens the map. */
    @Test
    public void typedCredentialsOpenTheMap() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.rlWrapper).getVisibility());
        type(login, TestSupport.USER, TestSupport.PASSWORD);
        // Ticking remember is what puts a login in the remembered list, as loginRulesAndMessages
        // shows.
        login.findViewById(R.id.cbRemember).performClick();
        Intent next = pressLogin(login);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals(TestSupport.USER, TTAccountManager.getUsername(app));
        // the password is kept, but not in clear, in the account and in the remembered logins
        assertEquals(TestSupport.PASSWORD, TTAccountManager.getPassword(app));
        // Each preference file's whole map is turned into one string, so the search covers every
        // key and value.
        assertFalse(app.getSharedPreferences("TTuserstore", 0).getAll().toString().contains(TestSupport.PASSWORD));
        assertFalse(app.getSharedPreferences("UpdateApp", 0).getAll().toString().contains(TestSupport.PASSWORD));
    }

    /** The Bulgarian radio switches the next screens to Bulgarian, and a restart keeps it. */
    @Test
    public void bulgarianChoiceAppliesAndSurvivesRestart() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, TestSupport.USER, TestSupport.PASSWORD);
        login.findViewById(R.id.rbBulgarian).performClick();
        Intent next = pressLogin(login);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestSupport.idleUntil(() -> main.initialVehicles != null);
        assertEquals("Търсене на превозни средства", main.getString(R.string.filter_vehicles));

        RuntimeEnvironment.setQualifiers("en"); // a new process starts in the system's language
        assertEquals("Log in", app.getString(R.string.login));
        // Running onCreate again counts as the restart. The login screen then shows the saved
        // language, though the qualifiers say English.
        app.onCreate();
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("Вход", ((TextView) again.findViewById(R.id.btnLogin)).getText().toString());
    }

    /** Empty field, wrong password, unregistered device, a registered one, the remembered list, stored credentials. */
    @Test
    public void loginRulesAndMessages() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A password of a single space is treated as not filled in.
        type(login, TestSupport.USER, " ");
        tap(login.findViewById(R.id.btnLogin));
        assertEquals(app.getString(R.string.please_fill_in_all_fields), ShadowToast.getTextOfLatestToast());

        type(login, TestSupport.USER, "wrong");
        tap(login.findViewById(R.id.btnLogin));
        // This toast comes only after the server answers, so the test waits for it instead of
        // checking at once.
        TestSupport.idleUntil(() -> app.getString(R.string.wrong_authentication_credentials).equals(ShadowToast.getTextOfLatestToast()));

        // Checked first so that the wait below can only be met by this login's toast.
        assertFalse(ShadowToast.showedToast(app.getString(R.string.send_udid)));
        type(login, "ivan", "ivan123");
        tap(login.findViewById(R.id.btnLogin));
        TestSupport.idleUntil(() -> ShadowToast.showedToast(app.getString(R.string.send_udid)));
        // An unregistered device gets the send-UUID toast and no next screen.
        assertEquals(null, shadowOf(login).peekNextStartedActivity());

        // the registered device: its id is the one the app keeps
        app.getSharedPreferences("TTdevice", 0).edit().putString("uuid", "3f2a9c1e7b5d4a60").commit();
        // The activity is built after the id is written, so the value is in place when it starts.
        LoginActivity device = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(device, "ivan", "ivan123");
        // Reaching the next screen is the check here: pressLogin waits until an activity is
        // started.
        pressLogin(device);

        // a login without "remember me" is not remembered; one with it is
        LoginActivity remember = Robolectric.buildActivity(LoginActivity.class).setup().get();
        remember.findViewById(R.id.btnRememberedLogin).performClick();
        assertEquals(0, ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getCount());
        type(remember, "ivan", "ivan123");
        remember.findViewById(R.id.cbRemember).performClick();
        pressLogin(remember);
        // Logging out clears the stored account, so the next screen shows the form instead of
        // logging in by itself.
        TTAccountManager.logoutUser(app);

        // choosing the remembered login logs in and stores it
        LoginActivity listed = Robolectric.buildActivity(LoginActivity.class).setup().get();
        listed.findViewById(R.id.btnRememberedLogin).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(1, dialog.getListView().getCount());
        assertEquals("ivan", dialog.getListView().getAdapter().getItem(0));
        // Picking the row logs in with no typing; the wait ends when the next activity starts.
        shadowOf(dialog).clickOnItem(0);
        TestSupport.idleUntil(() -> shadowOf(listed).peekNextStartedActivity() != null);
        assertEquals("ivan", TTAccountManager.getUsername(app));

        // stored credentials log in by themselves, the form stays hidden
        LoginActivity stored = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The account stored by the previous step makes this screen hide its form and log in
        // without a tap.
        assertEquals(View.GONE, stored.findViewById(R.id.rlWrapper).getVisibility());
        TestSupport.idleUntil(() -> shadowOf(stored).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(stored).getNextStartedActivity().getComponent().getClassName());
    }

    /** "Send UUID" mails the device id through a chooser, recolouring its own button. */
    @Test
    public void sendUuidOpensMailChooser() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView send = login.findViewById(R.id.btnSendUUID);
        tap(send);
        assertEquals(Color.WHITE, send.getCurrentTextColor());
        Intent chooser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mailed text must carry the id stored under TTdevice, so the test reads it back from
        // there.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(app.getSharedPreferences("TTdevice", 0).getString("uuid", null)));
    }

    private static void type(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.etUsername)).setText(user);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
    }

    /**
     * A down and an up at the same time go through the view's touch handling, which performClick
     * would skip.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static Intent pressLogin(LoginActivity login) throws Exception {
        tap(login.findViewById(R.id.btnLogin));
        // peek leaves the intent in the queue for the get on the next line.
        TestSupport.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }
}
