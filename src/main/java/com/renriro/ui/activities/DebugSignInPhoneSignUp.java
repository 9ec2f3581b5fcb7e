/*
 * Collects a phone number, registers the device with it on a worker thread, and sends the outcome
 * to one of three actions. The click listener stores the typed text in phoneNumber and calls
 * startSignUp. startSignUp shows a shared progress dialog, takes the connection-error path when
 * offline, and otherwise passes the number and resultHandler to DeviceRegistration. resultHandler
 * maps the reply code to successAction, companyErrorAction or connectionErrorAction, and each of
 * these dismisses the progress dialog before moving on. The progress and error dialogs are built
 * once and reused on later attempts.
 */
package com.renriro.ui.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.renriro.app.ZmActivity;
import com.renriro.general.DeviceRegistration;
import com.renriro.general.GeneralHelper;
import com.renriro.general.ZmApplication;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

public class DebugSignInPhoneSignUp extends ZmActivity {
    /**
     * Built lazily by whichever error action runs first and reused by both afterwards, so its
     * title and button are those of that first builder.
     */
    protected AlertDialog errorDialog;
    protected DeviceRegistration signUpHelper;
    private Button signUpButton;
    private ProgressDialog progressDialog;
    private Context context;
    private EditText phoneInput;
    private String phoneNumber;
    /**
     * Reads the field at click time, so the number sent is whatever the input holds when the
     * button is pressed; exceptions are only logged by message.
     */
    private View.OnClickListener signUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            phoneNumber = phoneInput.getText().toString();
            try {
                // Blank input does nothing: no dialog is shown and no thread is started.
                if (!TextUtils.isEmpty(phoneNumber)) {
                    startSignUp();
                }
            } catch (Exception e) {
                Logger.error(this.getClass().getName(), e.getMessage());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_phone_signup);
        this.context = this;

        phoneInput = findViewById(R.id.etPhone);
        signUpButton = findViewById(R.id.btnSignUp);
        signUpButton.setOnClickListener(signUpClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        ZmApplication.onActivityStateChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        ZmApplication.onActivityStateChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The progress dialog is created on the first call only and is shown before the network check,
     * so the offline path relies on connectionErrorAction to dismiss it.
     */
    protected final void startSignUp() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context, R.style.customAlertDialogStyle);
            progressDialog.setMessage(context.getString(R.string.sms_code_activity_verifying));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        progressDialog.show();

        if (!GeneralHelper.isNetworkAvailable(context)) {
            connectionErrorAction.run();
            return;
        }

        if (phoneNumber == null) {
            return;
        }

        // Sign-up runs off the UI thread; the result is posted to resultHandler
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // Gives the worker thread its own Looper before the registration call runs on it.
                Looper.prepare();
                signUpHelper = new DeviceRegistration(context);
                signUpHelper.signUp(phoneNumber, resultHandler);
            }
        };

        Thread t = new Thread(run);
        // The name is the class name plus "-StartSignUp", which makes the thread easy to spot in a
        // thread dump.
        t.setName(getClass().getName() + "-StartSignUp");
        t.start();
    }

    /**
     * Created while the activity is constructed on the main thread, so the no-argument Handler
     * binds to the main Looper and handleMessage runs there. For example, code 1 leads to
     * MainActivity, code 5 to the company path, and any other code, such as 3, to the
     * connection-error dialog.
     */
    final Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
            switch (msg.what) {
                case 1:
                    successAction.run();
                    break;
                case 5:
                    companyErrorAction.run();
                    break;
                default:
                    connectionErrorAction.run();
                    break;
            }
        }
    };

    /**
     * Handles reply code 5, which the outcome depends on the running package name.
     */
    protected Runnable companyErrorAction = new Runnable() {

        @Override
        public void run() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // The AlreadyHasCompany screen is opened only when the package is com.renriro.
            // Other packages show a dialog instead.
            if (context.getPackageName().equalsIgnoreCase("com.renriro")) {
                Intent intent = new Intent(context, AlreadyHasCompany.class);
                intent.putExtra("phone", phoneNumber);
                // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from the next
                // screen does not return to sign-up.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                if (errorDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.customAlertDialogStyle);
                    builder.setTitle(R.string.signin_error_title_company);
                    builder.setMessage(R.string.signin_error_message_company);
                    builder.setCancelable(false);
                    builder.setPositiveButton(getResources().getString(R.string.signin_error_button_more), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Appends a campaign query to the home URL resource before opening it
                            // in a browser.
                            String site_url = getString(R.string.url_home_app) + "?campaign=app_user_without_company";
                            Intent browser = new Intent(Intent.ACTION_VIEW);
                            browser.setData(Uri.parse(site_url));
                            startActivity(browser);
                            dialog.dismiss();
                            DebugSignInPhoneSignUp.this.finish();
                        }
                    });

                    errorDialog = builder.create();
                }
                // Keeps a second run from calling show on a dialog that is already visible.
                if (errorDialog != null && !errorDialog.isShowing()) {
                    errorDialog.show();
                }
            }
        }
    };

    /**
     * Wraps its work in runOnUiThread, so it is safe to call from any thread.
     */
    protected Runnable successAction = new Runnable() {

        @Override
        public void run() {
            DebugSignInPhoneSignUp.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

                    Intent intent = new Intent(context, MainActivity.class);

                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            });
        }
    };

    /**
     * Used both for failure replies and, from startSignUp, when no network is available.
     */
    protected Runnable connectionErrorAction = new Runnable() {

        @Override
        public void run() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (errorDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.customAlertDialogStyle);
                builder.setTitle(R.string.signin_conn_error_title);
                builder.setMessage(R.string.signin_conn_error_message);
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Confirming the dialog ends this screen rather than allowing a retry.
                        DebugSignInPhoneSignUp.this.finish();
                    }
                });

                errorDialog = builder.create();
            }
            if (errorDialog != null && !errorDialog.isShowing()) {
                errorDialog.show();
            }
        }
    };

    /**
     * Only request code 100 closes this screen; all other request codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        switch (requestCode) {
            case 100:
                this.finish();
                break;
        }
    }
}
