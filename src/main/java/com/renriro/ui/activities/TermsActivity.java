/*
 * Shows a terms screen, then runs phone sign-in and registers the device with the verified number.
 * Checking the box enables the continue button, which starts the FirebaseUI phone sign-in flow.
 * onActivityResult stores the verified number in phone, and the onResume that follows sees it,
 * shows a progress dialog and starts DeviceRegistration.signUp on a background thread that reports
 * to handler. The handler maps the result code to successRunnable, errorRunnable or
 * connectionErrorRunnable, which dismiss the progress dialog and then open MainActivity, redirect,
 * or show a dialog. phone is the shared state behind all of this: it is cleared on a cancelled
 * sign-in and on the paths that show a dialog, so a later resume does not register again.
 */
package com.renriro.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.renriro.app.ZmActivity;
import com.renriro.general.DeviceRegistration;
import com.renriro.general.GeneralHelper;
import com.renriro.general.ZmApplication;
import com.renriro.ui.analytics.AnalyticsHelper;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

import java.util.Arrays;
import java.util.List;

public class TermsActivity extends ZmActivity {

    /**
     * One alert dialog shared by errorRunnable and connectionErrorRunnable. Whichever of them
     * builds it first, later calls of either one only show that same instance.
     */
    protected AlertDialog dialog;
    private Context context;
    private Activity activity;
    public RelativeLayout mainView;
    private CheckBox termsCheckBox;
    private TextView termsLink;
    /**
     * Image behind the check box; updateCheckBackground sets or clears its drawable to match the
     * box's state.
     */
    public ImageView checkBoxBackground;
    private Button continueButton;
    /**
     * Created lazily on the first resume that has a phone, then reused on later resumes.
     */
    private ProgressDialog progressDialog;
    private FirebaseAnalytics analytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        context = this;
        activity = this;
        analytics = FirebaseAnalytics.getInstance(this);
        settings = SettingsFactory.create(context);
        setContentView(R.layout.terms_activity);
        mainView = findViewById(R.id.rlMainView);
        TextView textAppName = findViewById(R.id.tvAppName);
        textAppName.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/helveticaneue_light.ttf"));
        analytics.logEvent("termsScreen_actSelf__A__open", null);

        checkBoxBackground = findViewById(R.id.ivCbBg);

        this.continueButton = findViewById(R.id.btnContinue);
        this.continueButton.setOnClickListener(continueClickListener);
        this.termsCheckBox = findViewById(R.id.cbReadTerms);
        this.termsCheckBox.setOnCheckedChangeListener(termsCheckListener);
        this.termsLink = findViewById(R.id.tvReadTerms);
        this.termsLink.setPaintFlags(termsLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        this.termsLink.setOnClickListener(termsLinkListener);

        // Applies the background for the initial unchecked state. The button's enabled state stays
        // as the layout defines it until the box is first toggled.
        updateCheckBackground();
    }

    /**
     * Starts a sign-in flow with phone as its only provider and Smart Lock off. The result returns
     * to onActivityResult under RC_SIGN_IN.
     */
    private View.OnClickListener continueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            analytics.logEvent("termsScreen_acceptTerms__A__clk", null);
            AnalyticsHelper.logEvent("clk", "selectSign_singUpBtn", 1);
            List<AuthUI.IdpConfig> providers = Arrays.asList(new AuthUI.IdpConfig.PhoneBuilder().build());

            startActivityForResult(
                    AuthUI.getInstance().createSignInIntentBuilder().setIsSmartLockEnabled(false).setTheme(R.style.LoginTheme).setLogo(R.mipmap.launcher).setAvailableProviders(providers).build(), RC_SIGN_IN
            );
        }
    };


    /**
     * Keeps the continue button enabled exactly while the box is checked, and refreshes the
     * background to match.
     */
    private CompoundButton.OnCheckedChangeListener termsCheckListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            continueButton.setEnabled(isChecked);
            updateCheckBackground();
        }
    };

    /**
     * Opens the terms page in whatever app handles ACTION_VIEW for that web address.
     */
    private View.OnClickListener termsLinkListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.fieldteam.example/en/tos/"));
            startActivity(i);
        }
    };

    /**
     * Request code that pairs the sign-in launch with its result in onActivityResult.
     */
    final static int RC_SIGN_IN = 123;
    private SettingsStore settings;

    /**
     * onActivityResult is delivered before onResume, so this runs right after sign-in returns. A
     * non-empty phone here means a number was just verified and the device should be registered.
     */
    @Override
    public void onResume() {
        super.onResume();
        ZmApplication.activityResumed();

        try {
            if (!TextUtils.isEmpty(phone)) {
                // Go ahead and verify the phone here:
                if (progressDialog == null) {
                    // The dialog is not cancellable, so the user cannot dismiss it while
                    // registration is running.
                    progressDialog = new ProgressDialog(context, R.style.customAlertDialogStyle);
                    progressDialog.setMessage(context.getString(R.string.sms_code_activity_verifying));
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                }
                progressDialog.show();

                // With no network, connectionErrorRunnable clears phone and shows its dialog, and
                // no registration thread is started.
                if (!GeneralHelper.isNetworkAvailable(context)) {
                    connectionErrorRunnable.run();
                    return;
                }

                if (phone != null) {
                    // signUp runs off the main thread and reports through handler. Because handler
                    // was created on the main thread, the result runnables run there.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            phoneVerifier = new DeviceRegistration(context);
                            phoneVerifier.signUp(phone, handler);
                        }
                    }).start();
                }

            }
        } catch (Exception e) {
            // Any exception in this block is only logged at debug level.
            Logger.logDebug(getClass().getName(), e.getMessage());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ZmApplication.activityPaused();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsHelper.init(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsHelper.endSession();
    }

    /**
     * Shows the bg_cb_terms highlight behind the box while it is unchecked and clears it once
     * checked. The null guard covers calls made before the views are bound. setBackgroundDrawable
     * covers releases older than API 16.
     */
    private void updateCheckBackground() {
        if (checkBoxBackground != null && termsCheckBox != null) {
            if (!this.termsCheckBox.isChecked()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    checkBoxBackground.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_cb_terms));
                } else {
                    checkBoxBackground.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.bg_cb_terms));
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    checkBoxBackground.setBackground(null);
                } else {
                    checkBoxBackground.setBackgroundDrawable(null);
                }
            }
        }
    }


    /**
     * Posts its work through runOnUiThread, so it can be called from any thread. It dismisses the
     * progress dialog and opens MainActivity with the permissions carousel flag set.
     */
    protected Runnable successRunnable = new Runnable() {
        @Override
        public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Bundle bundle = new Bundle();
                    bundle.putString("location", "mainScreen");
                    analytics.logEvent("phoneValScreen_signInSuccess__A__redir", bundle);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("goToPermissionsCarousel", true);
                    // NEW_TASK combined with CLEAR_TASK empties the current task, so pressing back
                    // from MainActivity cannot return to this screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            });
        }
    };

    /**
     * Runs on the calling thread, which is the handler's main thread when the handler triggers it.
     */
    protected Runnable errorRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // For the com.renriro package, a refused sign-up goes to AlreadyHasCompany with the
            // phone. Other packages show a dialog instead.
            if (context.getPackageName().equalsIgnoreCase("com.renriro")) {
                Bundle bundle = new Bundle();
                bundle.putString("location", "hasCompanyScreen");
                analytics.logEvent("phoneValScreen_signInError__A__redir", bundle);
                Intent intent = new Intent(context, AlreadyHasCompany.class);
                // In this branch phone is handed on and is not cleared.
                intent.putExtra("phone", phone);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                // REgistration failed:
                phone = null;
                // Clearing phone just above stops the next onResume from registering again. The
                // dialog is built only when no shared dialog exists yet.
                if (dialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.customAlertDialogStyle);
                    builder.setTitle(R.string.signin_error_title_company);
                    builder.setMessage(R.string.signin_error_message_company);
                    builder.setCancelable(false);
                    builder.setPositiveButton(getResources().getString(R.string.signin_error_button_more),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Appends a campaign query to the home URL string resource.
                                    // After opening that page, the button also closes this screen.
                                    String companyAdUrl = getString(R.string.url_home_app)
                                            + "?campaign=app_user_without_company";

                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(companyAdUrl));
                                    startActivity(intent);
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                    dialog = builder.create();
                }

                // Prevents showing the dialog a second time if another failure arrives while it is
                // already visible.
                if (dialog != null && !dialog.isShowing()) {
                    analytics.logEvent("unauthorizedDialog_signInError__A__open", null);
                    dialog.show();
                }
            }
        }
    };


    /* For the phone verification */
    protected DeviceRegistration phoneVerifier;
    /**
     * Verified number from sign-in. It is set by onActivityResult, read by onResume, and cleared
     * on a cancelled sign-in and by the failure paths that show a dialog.
     */
    String phone;
    /**
     * Created together with the activity on the main thread, so messages sent by signUp's
     * background thread are handled on the main thread.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 1: signed up, 5: sign-up refused, anything else: connection problem
            switch (msg.what) {
                case 1:
                    successRunnable.run();
                    break;
                case 5:
                    errorRunnable.run();
                    break;
                // Any code other than 1 or 5, including unknown ones, is treated as a connection
                // problem.
                default:
                    connectionErrorRunnable.run();
                    break;
            }
        }
    };

    /**
     * Clears phone so that resuming does not retry, dismisses the progress dialog, and shows the
     * shared error dialog.
     */
    protected Runnable connectionErrorRunnable = new Runnable() {
        @Override
        public void run() {
            phone = null;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Registration failed:
            if (dialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.customAlertDialogStyle);
                builder.setTitle(R.string.signin_conn_error_title);
                builder.setMessage(R.string.signin_conn_error_message);
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                // Closing the screen means the user has to open it again to retry.
                                finish();
                            }
                        });
                dialog = builder.create();
            }

            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        }
    };

    /**
     * On RESULT_OK the verified number is read from the current FirebaseAuth user. Any other
     * result code, such as a cancelled flow, clears phone so that onResume does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            IdpResponse.fromResultIntent(data);
            if (resultCode == RESULT_OK) {
                FirebaseAuth auth = FirebaseAuth.getInstance();
                FirebaseUser user = auth.getCurrentUser();
                phone = user.getPhoneNumber();
            } else {
                phone = null;
            }
        }
    }


}
