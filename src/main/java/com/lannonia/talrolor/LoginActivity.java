/*
 * Runs the login screen once every runtime permission the app requests is granted. onCreate sets
 * up the controls only when nothing is missing, onResume requests what is missing, and the
 * permission result either finishes the screen or sets up the controls. Setup prefills the form,
 * tries a silent login with the stored account, and registers a receiver that retries that login
 * on a connectivity broadcast. authenticate checks the input and Google Play services, shows a
 * blocking progress dialog and hands a login task with a result handler to the inherited
 * apiConnector. On success it can save the credentials, switch the language and open MainActivity.
 */
package com.lannonia.talrolor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lannonia.network.ResultHandler;
import com.lannonia.utils.LifeCycleManager;
import com.lannonia.utils.TTAccountManager;
import com.lannonia.utils.Utils;
import com.talrolor.network.tasks.login.LoginResponseHandlerTask;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

@SuppressWarnings({"ResultOfMethodCallIgnored", "Convert2Lambda"})
public class LoginActivity extends BaseActivity {

    // Passed to requestPermissions; the result handler does not compare it.
    private static int MY_PERMISSIONS_REQUEST = 819;
    private static final String TAG = "LoginActivity";
    // Empty until initMechanics fills it from Utils.getUniqueID; setupControls calls initMechanics
    // before any login, so every login sends the filled value.
    private String UUID = "";
    private RelativeLayout rlWrapper;
    private EditText etUsername;
    private EditText etPassword;
    private CheckBox cbRemember;
    private Button btnLogin;
    private Button btnSendUUID;
    private RadioGroup rgLanguage;
    private Button btnCheckForUpdate;
    private Button btnRememberedLogin;
    private BroadcastReceiver networkChange;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_login);
        // When permissions are missing the controls stay unset here; onResume requests them and
        // the result handler then sets them up.
        if (this.getPermissionsToGrant().isEmpty()) {
            this.setupControls();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        List<String> permissionsToGrant = this.getPermissionsToGrant();
        if (!permissionsToGrant.isEmpty()) {
            // This runs after onCreate and again on each return to the screen, so a still-missing
            // permission is asked for every time.
            ActivityCompat.requestPermissions(this, permissionsToGrant.toArray(new String[permissionsToGrant.size()]), MY_PERMISSIONS_REQUEST);
        }

    }

    private void setupControls() {
        this.initUI();
        this.initMechanics();
        // When a username is stored but no password, neither branch runs and the form keeps the
        // visibility the layout gives it.
        String username = TTAccountManager.getUsername(this);
        if (username != null) {
            String pass = TTAccountManager.getPassword(this);
            if (pass != null) {
                // Silent login: the credentials are not saved again and the language is not
                // changed.
                this.authenticate(username, pass, false, false, this.UUID);
            }
        } else {
            this.rlWrapper.setVisibility(View.VISIBLE);
        }

        TextView appInfo = this.findViewById(R.id.app_info);

        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String version = pInfo.versionName;
            version += "\nPowered by Acme Systems Inc.";
            appInfo.setText("Version:" + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The receiver retries the stored login whenever the broadcast arrives while internet is
        // available; it is unregistered in onDestroy.
        this.networkChange = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (LifeCycleManager.haveInternet(LoginActivity.this.getBaseContext())) {
                    String username = TTAccountManager.getUsername(LoginActivity.this.getBaseContext());
                    String pass = TTAccountManager.getPassword(LoginActivity.this.getBaseContext());
                    if (username != null && pass != null) {
                        LoginActivity.this.authenticate(username, pass, false, false, LoginActivity.this.UUID);
                    }
                }

            }
        };
        // Listens for the app-defined action string, not a system connectivity action.
        this.registerReceiver(this.networkChange, new IntentFilter("NetworkStateChangeReceiver_broadcast"));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Rechecks the actual grants instead of reading grantResults; any permission still missing
        // closes the screen.
        if (!this.getPermissionsToGrant().isEmpty()) {
            this.finish();
        } else {
            this.setupControls();
        }

    }

    // Returns the manifest-requested permissions that are not yet granted, in manifest order; an
    // empty list means setup may proceed.
    private List<String> getPermissionsToGrant() {
        String[] permissions = retrievePermissions(this);
        List<String> permissionsToGrant = new LinkedList<String>();

        for (String permission : permissions) {
            // FOREGROUND_SERVICE only exists from SDK 28 on
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
                    && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P || !permission.equals(Manifest.permission.FOREGROUND_SERVICE))) {
                permissionsToGrant.add(permission);
            }
        }

        return permissionsToGrant;
    }

    public static String[] retrievePermissions(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so this path is not expected to run.
            throw new RuntimeException("This should have never happened.", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // networkChange is still null when setupControls never ran, for example after a permission
        // denial.
        try {
            if (this.networkChange != null) {
                this.unregisterReceiver(this.networkChange);
                this.networkChange = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

    }

    @Override
    public void initUI() {
        this.etUsername = this.findViewById(R.id.etUsername);
        // Prefills both fields from the stored account.
        this.etUsername.setText(TTAccountManager.getUsername(this.getBaseContext()));
        this.etPassword = this.findViewById(R.id.etPassword);
        this.etPassword.setText(TTAccountManager.getPassword(this.getBaseContext()));
        this.cbRemember = this.findViewById(R.id.cbRemember);
        this.btnLogin = this.findViewById(R.id.btnLogin);
        this.rlWrapper = this.findViewById(R.id.rlWrapper);
        this.rgLanguage = this.findViewById(R.id.rgLanguage);
        this.btnSendUUID = this.findViewById(R.id.btnSendUUID);
        this.btnCheckForUpdate = this.findViewById(R.id.checkForUpdate);
        this.btnRememberedLogin = this.findViewById(R.id.btnRememberedLogin);
    }

    @Override
    public void initMechanics() {
        this.UUID = Utils.getUniqueID(this.getBaseContext());
        this.btnSendUUID.setText(this.UUID);
        // The touch handlers only change colours on press and release and return false, so the
        // event still reaches the view's normal handling.
        this.btnSendUUID.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    LoginActivity.this.btnSendUUID.setBackgroundColor(Color.GRAY);
                    LoginActivity.this.btnSendUUID.setTextColor(Color.BLACK);
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    LoginActivity.this.btnSendUUID.setBackgroundColor(Color.BLACK);
                    LoginActivity.this.btnSendUUID.setTextColor(Color.WHITE);
                    // On release, opens an email chooser carrying the device UUID and the
                    // instruction string.
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"office@company.example"});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "UUID");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "UUID = " + LoginActivity.this.UUID + "\n" + LoginActivity.this.getString(R.string.instert_acc));
                    emailIntent.setType("message/rfc822");
                    LoginActivity.this.startActivity(Intent.createChooser(emailIntent, "Choose an Email client"));
                }

                return false;
            }
        });
        this.btnLogin.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    LoginActivity.this.btnLogin.setBackgroundColor(Color.GRAY);
                    LoginActivity.this.btnLogin.setTextColor(Color.BLACK);
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    LoginActivity.this.btnLogin.setBackgroundColor(Color.BLACK);
                    LoginActivity.this.btnLogin.setTextColor(Color.WHITE);
                    // A manual login saves the credentials only if the checkbox is ticked, and it
                    // applies the chosen language.
                    LoginActivity.this.authenticate(LoginActivity.this.etUsername.getText().toString(), LoginActivity.this.etPassword.getText().toString(), LoginActivity.this.cbRemember.isChecked(), true, LoginActivity.this.UUID);
                }

                return false;
            }
        });
        // The update button is hidden and its click does nothing.
        this.btnCheckForUpdate.setVisibility(View.GONE);
        this.btnCheckForUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        this.btnRememberedLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builderItems = new AlertDialog.Builder(LoginActivity.this);
                // The ordered copy lets items and credsArr be filled in the same order, so the
                // dialog's index maps back to the full entry.
                Set<String> savedCredentials = new LinkedHashSet<String>(LoginActivity.this.getSavedCredentialsList());
                String[] items = new String[savedCredentials.size()];
                final String[] credsArr = new String[savedCredentials.size()];
                int index = 0;

                // entries have the form "username//password", kept encrypted
                for (String credentials : savedCredentials) {
                    // Only the username part is listed in the dialog.
                    items[index] = credentials.split("//")[0];
                    credsArr[index] = credentials;
                    ++index;
                }

                builderItems.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A limit of 2 keeps a password that contains "//" whole; the code relies
                        // on every entry having that separator.
                        String[] creds = credsArr[which].split("//", 2);
                        // A remembered login saves again; re-adding an existing pair leaves the
                        // set unchanged, and TTAccountManager.setUser stores it as the current
                        // account.
                        LoginActivity.this.authenticate(creds[0], creds[1], true, false, LoginActivity.this.UUID);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });
    }

    // Merges one pair into the saved set and rewrites it encrypted. Example: stored {"a//1"} plus
    // b/2 gives two encrypted entries, and adding a/1 again gives just the one. Entries whose
    // encryption returns null are dropped.
    private void addValidLoginCredentials(String username, String password) {
        SharedPreferences prefs = this.getBaseContext().getSharedPreferences("UpdateApp", Context.MODE_PRIVATE);
        Set<String> set = this.getSavedCredentialsList();
        set.add(username + "//" + password);
        Set<String> encrypted = new HashSet<String>();
        for (String credentials : set) {
            String secret = TTAccountManager.encrypt(credentials);
            if (secret != null) {
                encrypted.add(secret);
            }
        }
        // clear() removes every other key in the "UpdateApp" preferences before the set is
        // written.
        prefs.edit().clear().putStringSet("credentials", encrypted).apply();
    }

    // Decrypts each stored entry into a new HashSet, so callers may add to it; the stored order is
    // not kept.
    private Set<String> getSavedCredentialsList() {
        SharedPreferences prefs = this.getBaseContext().getSharedPreferences("UpdateApp", Context.MODE_PRIVATE);
        Set<String> set = new HashSet<String>();
        for (String credentials : prefs.getStringSet("credentials", new HashSet<String>())) {
            set.add(TTAccountManager.decrypt(credentials));
        }
        return set;
    }

    // shouldSave stores the account and adds it to the remembered list on success; userEngaged
    // applies the language choice; uuid goes to the login task.
    protected void authenticate(final String username, final String password, final boolean shouldSave, final boolean userEngaged, final String uuid) {
        boolean isUsernameEmpty = Utils.isEmpty(username);
        boolean isPasswordEmpty = Utils.isEmpty(password);
        // Empty input never reaches the network; the form is shown so the user can fill it in.
        if (isUsernameEmpty || isPasswordEmpty) {
            Toast.makeText(this, R.string.please_fill_in_all_fields, Toast.LENGTH_SHORT).show();
            this.rlWrapper.setVisibility(View.VISIBLE);
            return;
        }

        // Zero means Play services is available; any other code stops the login here.
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.getBaseContext());
        if (result != 0) {
            Toast.makeText(this.getBaseContext(), R.string.missing_google_play_services, Toast.LENGTH_LONG).show();
            this.rlWrapper.setVisibility(View.VISIBLE);
            return;
        }

        // Indeterminate and not cancellable, so it blocks the screen until a callback dismisses
        // it.
        final ProgressDialog dlg = ProgressDialog.show(this.ctx, this.getString(R.string.logging_in_title), this.getString(R.string.logging_in_content) + " " + username, true, false);
        ResultHandler handler = new ResultHandler() {
            @Override
            public void onSuccess(Object httpResult) {
                Log.d(TAG, "authenticate success");
                try {
                    dlg.dismiss();
                    if (shouldSave) {
                        TTAccountManager.setUser(LoginActivity.this.ctx, username, password);
                    }

                    // The language changes only for a login the user started; the Bulgarian button
                    // gives "bg", any other choice gives "en".
                    if (userEngaged) {
                        if (LoginActivity.this.rgLanguage.getCheckedRadioButtonId() == R.id.rbBulgarian) {
                            TalroLorApplication.updateLanguage(LoginActivity.this, "bg");
                        } else {
                            TalroLorApplication.updateLanguage(LoginActivity.this, "en");
                        }
                    }

                    // Runs after the language update; any exception in this block is printed and
                    // goInside is then skipped.
                    if (shouldSave) {
                        LoginActivity.this.addValidLoginCredentials(username, password);
                    }
                    LoginActivity.this.goInside();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Object httpResult) {
                Log.d(TAG, "authenticate onFailure");
                dlg.dismiss();
                // An "ERR" result shows the send_udid message and hides the keyboard; any other
                // failure, including null, is treated as wrong credentials.
                if (httpResult != null && httpResult.equals("ERR")) {
                    Toast.makeText(LoginActivity.this, R.string.send_udid, Toast.LENGTH_LONG).show();
                    InputMethodManager imm = (InputMethodManager) LoginActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(LoginActivity.this.etUsername.getWindowToken(), 0);
                } else {
                    Toast.makeText(LoginActivity.this, R.string.wrong_authentication_credentials, Toast.LENGTH_SHORT).show();
                }

                // The form is shown after any failure, including failed silent logins.
                LoginActivity.this.rlWrapper.setVisibility(View.VISIBLE);
            }
        };
        LoginResponseHandlerTask task = new LoginResponseHandlerTask(this, handler, username, password, uuid);
        this.apiConnector.executeLoginTask(task);
    }

    // Checks Play services again before leaving; on success finish() removes this screen from the
    // back stack.
    protected void goInside() {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.getBaseContext());
        if (result == 0) {
            Intent features = new Intent(this, MainActivity.class);
            features.putExtra(MenuActivity.EXTRA_LAYOUT, R.layout.main_activity);
            this.startActivity(features);
            this.finish();
        } else {
            Toast.makeText(this.getBaseContext(), R.string.missing_google_play_services, Toast.LENGTH_LONG).show();
        }

    }
}
