/*
 * Runs the company sign-up form, which is opened with a phone number in its extras. The form takes
 * company, user, email, password, industry, objectives and an optional voucher; the voucher can
 * come from stored settings or from the Play install referrer. validateFields checks the inputs
 * and copies them into the shared string fields that submitCompanyRequest sends on a worker
 * thread. A StatusHolder event then either shows an error dialog or starts device sign-up on
 * another thread. The result of that sign-up comes back through the main-thread handler, which
 * either opens MainActivity in a new task or shows a connection error that closes the screen.
 */
package com.renriro.ui.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.amazonaws.util.StringUtils;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.renriro.adapters.items.ValueHolder;
import com.renriro.app.ZmActivity;
import com.renriro.general.AlarmScheduler;
import com.renriro.general.DeviceRegistration;
import com.renriro.general.GeneralHelper;
import com.renriro.ui.fragments.dialogs.DialogOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.brarinix.zoemob.api.account.CompanySignupRequest;
import com.brarinix.zoemob.api.engine.StatusHolder;
import com.brarinix.zoemob.api.exceptions.ZmCompanyRegisterMissingInfo;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NewCompanyActivity extends ZmActivity {
    AppCompatEditText companyNameField, userNameField, emailField, passField, repeatPassField, voucherField;
    /**
     * Only validateFields assigns these values, and submitCompanyRequest reads them later, so a
     * submit must always follow a full validation pass.
     */
    String companyName, userName, email, password, industryValue;
    /**
     * Cleared and refilled each time the objectives dialog is confirmed; validation treats an
     * empty list as no objective chosen.
     */
    ArrayList<String> selectedObjectives = new ArrayList<>();
    private AppCompatButton signUpButton;
    private Context context;
    private ImageView passToggle;
    private ImageView repeatPassToggle;
    private ImageView objectiveToggle;
    private ImageView industryToggle;
    private FirebaseAnalytics analytics;
    private SettingsStore preferences;
    private ProgressDialog progressDialog;
    /**
     * Shared by showErrorDialog and onSignUpError, so at most one of their dialogs is on screen at
     * a time.
     */
    private AlertDialog errorDialog;
    /**
     * Taken from the required "phone" extra and sent both with the company request and to device
     * sign-up.
     */
    private String phone;
    private DeviceRegistration registration;
    private Drawable visibilityIcon, unfoldIcon, visibilityOffIcon;
    ZmActivity activity;
    TextView companyNameError, userNameError, emailError, passError, industryError, industryObjectiveError;
    TextView industryView, objectiveView;
    /**
     * Filled once by loadOptions and handed to the single-choice dialog.
     */
    private List<ValueHolder> industries = new ArrayList<>();
    /**
     * Handed to the multi-choice dialog; on confirm, only holders that report isEnabled() count as
     * selected.
     */
    List<ValueHolder> objectives = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = NewCompanyActivity.this;
        activity = this;
        analytics = FirebaseAnalytics.getInstance(this);
        preferences = SettingsFactory.create(context);
        // These flags are written before the intent checks below, so they stay stored even when
        // the activity finishes at once for lack of a phone.
        preferences.putValue("companyCreatedByApp", "true");
        preferences.putValue("makeFirstVisit", "true");
        setContentView(R.layout.activity_new_company);
        visibilityIcon = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_visibility).colorRes(R.color.primary).sizeDp(35).paddingDp(3);
        visibilityOffIcon = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_visibility_off).colorRes(R.color.primary).sizeDp(35).paddingDp(3);
        unfoldIcon = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_unfold_more).colorRes(R.color.primary).sizeDp(25).paddingDp(4);
        //recover bundle
        Intent intent = getIntent();
        // The screen cannot work without a phone number, so a missing intent, missing extras or
        // missing "phone" key closes it at once.
        if (intent == null) {
            finish();
            return;
        }
        Bundle b = intent.getExtras();
        if (b == null) {
            finish();
            return;
        }
        if (!b.containsKey("phone")) {
            finish();
            return;
        }
        phone = b.getString("phone");

        analytics.logEvent("signupScreen_actSelf__A__open", null);
        preferences.putValue("createCustomerTest", "true");
        passToggle = findViewById(R.id.ivShowPass);
        repeatPassToggle = findViewById(R.id.ivShowRepeatPass);
        objectiveToggle = findViewById(R.id.ivSelectIndustryObjective);
        industryToggle = findViewById(R.id.ivSelectIndustry);
        companyNameField = findViewById(R.id.etCompanyName);
        userNameField = findViewById(R.id.etUserName);
        emailField = findViewById(R.id.etEmail);
        passField = findViewById(R.id.etPass);
        repeatPassField = findViewById(R.id.etRepeatPass);
        signUpButton = findViewById(R.id.btnSignUp);
        voucherField = findViewById(R.id.etVoucher);
        companyNameError = findViewById(R.id.tvCompanyNameError);
        userNameError = findViewById(R.id.tvNameError);
        emailError = findViewById(R.id.tvEmailError);
        passError = findViewById(R.id.tvPassError);
        industryError = findViewById(R.id.tvIndustryError);
        industryObjectiveError = findViewById(R.id.tvIndustryObjectiveError);
        industryView = findViewById(R.id.tvIndustry);
        objectiveView = findViewById(R.id.tvIndustryObjective);

        // Each inline error label shows its message with a "* " prefix, and the same strings
        // appear as "- " lines in the summary dialog.
        companyNameError.setText("* " + getString(R.string.signup_company_company_error));
        userNameError.setText("* " + getString(R.string.signup_company_name_error));
        emailError.setText("* " + getString(R.string.signup_company_email_error));
        passError.setText("* " + getString(R.string.signup_company_password_error));

        passToggle.setImageDrawable(visibilityIcon);
        repeatPassToggle.setImageDrawable(visibilityIcon);
        objectiveToggle.setImageDrawable(unfoldIcon);
        industryToggle.setImageDrawable(unfoldIcon);

        // Must run before any option dialog opens, since the click listeners pass these lists
        // directly.
        loadOptions();
        // A voucher already stored in settings fills the field and locks it; an empty or missing
        // value only logs an analytics event.
        final String voucher = preferences.getValue("gPlayVoucher");
        if (TextUtils.isEmpty(voucher)) {
            analytics.logEvent("signupScreen_emptyVoucher_", null);
        } else {
            Bundle data = new Bundle();
            data.putString("voucher", voucher);
            analytics.logEvent("signupScreen_hasVoucher_", data);
            voucherField.setText(voucher);
            voucherField.setEnabled(false);
        }
        Logger.log("MorganReferrer", "checkNewReferralVoucher()");
        // The referrer lookup runs asynchronously, so its result can replace a stored voucher
        // shown above it.
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                Logger.log("MorganReferrer", "onInstallReferrerSetupFinished(" + responseCode + ")");
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK: {
                        try {
                            final ReferrerDetails response = referrerClient.getInstallReferrer();
                            final String referrer = response.getInstallReferrer();
                            // Only a non-empty referrer that differs, ignoring case, from the
                            // plain organic Play Store referrer is used as a voucher; an organic
                            // install leaves the field as it was.
                            if (TextUtils.isEmpty(referrer) == false && referrer.equalsIgnoreCase("utm_source=google-play&utm_medium=organic") == false) {
                                // The view change is posted to the UI thread, because this
                                // callback does not promise to run there.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Logger.log("MorganReferrer", "onReferrerSuccess(" + referrer + ")");
                                        voucherField.setText(referrer);
                                        voucherField.setEnabled(false);
                                    }
                                });
                            }
                        } catch (RemoteException e) {
                            Logger.log(getClass().getName(), "Error to get Install Referrer.");
                        }
                        break;
                    }
                }
                // Reached for every response code, so the connection is closed even when setup did
                // not return OK and no referrer was read.
                referrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {

            }
        });
    }

    /**
     * Builds the option lists by pairing two resource arrays by index, with the value from the
     * first array and the label from the second. The second array must be at least as long as the
     * first, or the lookup by x throws ArrayIndexOutOfBoundsException.
     */
    private void loadOptions() {
        int x = 0;
        String industryListString[] = this.getResources().getStringArray(R.array.industry);
        String industryListValuesString[] = this.getResources().getStringArray(R.array.industry_values);
        for (String industry : industryListString) {
            ValueHolder holder = new ValueHolder();
            holder.setValue(industry);
            holder.setLabel(industryListValuesString[x]);
            industries.add(holder);
            x++;
        }
        x = 0;
        String objectiveListString[] = this.getResources().getStringArray(R.array.objectives);
        String objectiveListValuesString[] = this.getResources().getStringArray(R.array.objectives_strings);
        for (String objective : objectiveListString) {
            ValueHolder holder = new ValueHolder();
            holder.setValue(objective);
            holder.setLabel(objectiveListValuesString[x]);
            objectives.add(holder);
            x++;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listeners are attached here rather than in onCreate, so no field reacts to input
        // until the activity has resumed.
        signUpButton.setOnClickListener(signUpClickListener);
        companyNameField.setOnFocusChangeListener(focusListener);
        userNameField.setOnFocusChangeListener(focusListener);
        emailField.setOnFocusChangeListener(focusListener);
        passToggle.setOnClickListener(togglePassListener);
        repeatPassToggle.setOnClickListener(togglePassListener);
        passField.addTextChangedListener(passWatcher);
        repeatPassField.addTextChangedListener(passWatcher);
        industryView.setOnClickListener(industryClickListener);
        objectiveView.setOnClickListener(objectiveClickListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        //EventBus
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        //EventBus
        EventBus.getDefault().unregister(this);
    }

    /**
     * Swaps the field's background to the error drawable; a null label is allowed, and then only
     * the background changes.
     */
    final void showError(View et, TextView tvError) {
        et.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_et_company_form_error));
        if (tvError != null)
            tvError.setVisibility(View.VISIBLE);
    }

    final void hideError(View et, TextView tvError) {
        et.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_et_company_form));
        if (tvError != null)
            tvError.setVisibility(View.GONE);
    }


    /**
     * Status 1 starts device sign-up, status 2 shows the generic company error and status 3 shows
     * the email-specific one; every other status is ignored. Both error paths first close the
     * progress dialog opened by submitCompanyRequest.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StatusHolder event) {
        if (event.getStatus() != 2
                && event.getStatus() != 3
                && event.getStatus() != 1)
            return;
        if (event.getStatus() == 3) {
            dismissProgress();
            showErrorDialog(2);
            return;
        }
        if (event.getStatus() == 2) {
            dismissProgress();
            showErrorDialog(1);
            return;
        }
        //if success start sign up
        Runnable run = new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                registration = new DeviceRegistration(context);
                registration.signUp(phone, handler);
            }
        };
        Thread startSignUp = new Thread(run);
        startSignUp.setName(getClass().getName() + "-StartSignUp");
        startSignUp.start();
    }

    private View.OnClickListener industryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            DialogOptions options = new DialogOptions();
            options.setOptions(industries);
            options.setOnOptionSelectedListener(new DialogOptions.OnOptionSelectedListener() {
                @Override
                public void onOptionSelected(ValueHolder holder) {
                    // A null selection leaves the earlier choice in place. The label is shown as
                    // text, while the value is kept in the view's tag, which is what
                    // validateFields reads.
                    if (holder != null) {
                        industryView.setText(holder.getLabel());
                        industryView.setTag(holder.getValue());
                        validateFields(false, industryView);
                    }
                }
            });
            options.show(fragmentManager, DialogOptions.class.getSimpleName());
        }
    };

    private View.OnClickListener objectiveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            DialogOptions options = new DialogOptions();
            options.setOptions(objectives);
            // Confirm buttons are turned on so that several objectives can be chosen and the
            // choice applied only once onConfirm runs.
            options.enableConfirmButtons(true);
            options.setOnMultipleOptionSelectedListener(new DialogOptions.OnMultipleOptionSelectedListener() {
                @Override
                public void onConfirm() {
                    List<String> labels = new ArrayList<>();
                    selectedObjectives.clear();
                    for (ValueHolder holder : objectives) {
                        if (holder.isEnabled()) {
                            selectedObjectives.add((String) holder.getValue());
                            labels.add(holder.getLabel());
                        }
                    }
                    // Labels are joined in list order; for example, two enabled holders labelled A
                    // and B show "A, B", and no enabled holder gives empty text and a failed
                    // check.
                    String text = StringUtils.join(", ", labels.toArray(new String[0]));
                    objectiveView.setText(text);
                    validateFields(false, objectiveView);
                }
            });
            options.show(fragmentManager, DialogOptions.class.getSimpleName());
        }
    };

    private View.OnClickListener signUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A full validation pass both decides whether to submit and fills companyName,
            // userName, email, password and industryValue for the request.
            if (!validateFields(true, null))
                return;
            GeneralHelper.hideKeyboardFromActivity(activity);
            submitCompanyRequest();
        }
    };
    /**
     * Created while the activity is being built on the main thread, so handleMessage runs on the
     * main looper; what equal to 1 means success, and any other value means failure.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                onSignUpSuccess.run();
            } else {
                onSignUpError.run();
            }
        }
    };

    /**
     * On success, a 900000 ms (15 minute) alarm is scheduled, and MainActivity starts with
     * NEW_TASK and CLEAR_TASK, which takes this screen off the back stack.
     */
    protected Runnable onSignUpSuccess = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    Bundle d = new Bundle();
                    d.putString("location", "mainScreen");
                    analytics.logEvent("signupScreen_signUpSuccess__A__redir", d);
                    preferences.putValue("newInstallShowNotifications", "true");
                    Date alarmDate = new Date();
                    alarmDate.setTime(System.currentTimeMillis() + 900000L);
                    AlarmScheduler.scheduleAlarm(context, alarmDate, 0);
                    dismissProgress();
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("goToPermissionsCarousel", true);
                    intent.putExtra("newInstallation", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            });
        }
    };

    /**
     * The dialog cannot be cancelled, and its OK button finishes the activity, so a failed device
     * sign-up always leaves this screen.
     */
    protected Runnable onSignUpError = new Runnable() {
        @Override
        public void run() {
            dismissProgress();
            // A new dialog is built unless one is already on screen; when one is showing, nothing
            // new appears and the analytics event is not logged.
            if (errorDialog == null || !errorDialog.isShowing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.customAlertDialogStyle);
                builder.setTitle(R.string.signin_conn_error_title);
                builder.setMessage(R.string.signin_conn_error_message);
                builder.setCancelable(false);
                builder.setPositiveButton(
                        getResources().getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                finish();
                            }
                        });
                errorDialog = builder.create();
            }
            if (errorDialog != null && !errorDialog.isShowing()) {
                analytics.logEvent("signupScreen_signUpError__A__open", null);
                errorDialog.show();
            }
        }
    };

    /**
     * Code 2 selects the email-specific message, and any other code gets the generic one. A new
     * dialog is built whenever none is showing.
     */
    final void showErrorDialog(int code) {
        // Unlike onSignUpError, this OK button only dismisses, so the user stays on the form and
        // can submit again.
        if (errorDialog == null || !errorDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.customAlertDialogStyle);
            builder.setTitle(R.string.new_company_error_title);
            if (code == 2)
                builder.setMessage(R.string.new_company_error_email_msg);
            else
                builder.setMessage(R.string.new_company_error_msg);
            builder.setCancelable(false);
            builder.setPositiveButton(
                    android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
            errorDialog = builder.create();
        }
        if (errorDialog != null && !errorDialog.isShowing()) {
            errorDialog.show();
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * A field is checked only when it loses focus. This listener is attached to the company name,
     * user name and email fields only, which leaves the password fields to passWatcher.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                return;
            } else {
                validateFields(false, v);
            }
        }
    };

    private View.OnClickListener togglePassListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any view other than the first toggle icon is treated as the repeat toggle, so only
            // these two icons should share this listener.
            if (v.getId() == R.id.ivShowPass)
                togglePasswordVisibility(passField, (ImageView) v);
            else
                togglePasswordVisibility(repeatPassField, (ImageView) v);
        }
    };

    /**
     * Attached to both password fields, so an edit in either one checks the pair again and both
     * backgrounds always change together.
     */
    private TextWatcher passWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            Editable passTxt = passField.getText();
            Editable repeatTxt = repeatPassField.getText();
            if (passTxt == null || repeatTxt == null)
                return;
            String pass = passTxt.toString();
            String repeatPass = repeatTxt.toString();
            // same minimum length as in validateFields
            if (pass.length() < 6 || repeatPass.length() < 6) {
                showError(passField, passError);
                showError(repeatPassField, passError);
                return;
            }
            if (pass.equals(repeatPass)) {
                hideError(passField, passError);
                hideError(repeatPassField, passError);
            } else {
                showError(passField, passError);
                showError(repeatPassField, passError);
            }
        }
    };

    /**
     * With a null view, every field is checked and the summary dialog may be shown; with a view,
     * only that field is checked and marked. A given view leaves the other flags false, so the
     * result is only true for a full pass with every field valid.
     */
    private boolean validateFields(boolean showDialog, View view) {
        boolean okCompanyName = false, okUserName = false, okEmail = false, okPass = false, okIndustry = false, okObjective = false;
        String erroredFieldsList = "";
        //company name
        if (view == null || view.getId() == companyNameField.getId()) {
            Editable t = companyNameField.getText();
            if (t != null) {
                companyName = t.toString();
                // For example, "Ab" is too short, while "Abc" passes with its minimum of three
                // characters.
                if (!TextUtils.isEmpty(companyName) && companyName.length() >= 3) {
                    okCompanyName = true;
                    hideError(companyNameField, companyNameError);
                }
            }
        }
        //user name
        if (view == null || view.getId() == userNameField.getId()) {
            Editable t = userNameField.getText();
            if (t != null) {
                userName = t.toString();
                if (!TextUtils.isEmpty(userName) && userName.length() >= 3) {
                    okUserName = true;
                    hideError(userNameField, userNameError);
                }
            }
        }
        //email
        if (view == null || view.getId() == emailField.getId()) {
            Editable t = emailField.getText();
            if (t != null) {
                email = t.toString();
                if (GeneralHelper.isValidEmail(email)) {
                    okEmail = true;
                    hideError(emailField, emailError);
                }
            }
        }
        //pass
        if (view == null || view.getId() == passField.getId() || view.getId() == repeatPassField.getId()) {
            Editable p = passField.getText();
            Editable r = repeatPassField.getText();
            if (p != null && r != null) {
                password = p.toString();
                String repPass = r.toString();
                if (!TextUtils.isEmpty(password) && password.length() >= 6) {
                    if (password.equals(repPass)) {
                        okPass = true;
                        hideError(passField, passError);
                        hideError(repeatPassField, passError);
                    }
                }
            }
        }
        //industry
        if (view == null || view.getId() == industryView.getId()) {
            // The tag is set only by the industry dialog, so until a choice is made it stays null
            // and the check fails.
            String tag = (String) industryView.getTag();
            if (tag != null) {
                industryValue = tag;
                if (!TextUtils.isEmpty(industryValue)) {
                    okIndustry = true;
                    hideError(industryView, industryError);
                }
            }
        }
        //objective
        if (view == null || view.getId() == objectiveView.getId()) {
            if (selectedObjectives == null)
                okObjective = false;
            else {
                if (selectedObjectives.size() > 0) {
                    okObjective = true;
                    hideError(objectiveView, industryObjectiveError);
                }
            }
        }
        // Errors are shown only for fields within the current scope, so a blur on one field never
        // marks another. Each failure adds a line; two failures give "- <msg1>\n- <msg2>\n".
        if (!okCompanyName) {
            if (view == null || view.getId() == companyNameField.getId()) {
                erroredFieldsList += "- " + getString(R.string.signup_company_company_error) + "\n";
                showError(companyNameField, companyNameError);
            }
        }
        if (!okUserName) {
            if (view == null || view.getId() == userNameField.getId()) {
                erroredFieldsList += "- " + getString(R.string.signup_company_name_error) + "\n";
                showError(userNameField, userNameError);
            }
        }
        if (!okEmail) {
            if (view == null || view.getId() == emailField.getId()) {
                erroredFieldsList += "- " + getString(R.string.signup_company_email_error) + "\n";
                showError(emailField, emailError);
            }
        }
        if (!okPass) {
            if (view == null || view.getId() == passField.getId()) {
                erroredFieldsList += "- " + getString(R.string.signup_company_password_error) + "\n";
                showError(passField, passError);
                showError(repeatPassField, passError);
            }
        }
        if (!okIndustry) {
            if (view == null || view.getId() == industryView.getId()) {
                erroredFieldsList += "- " + getString(R.string.signup_industry_error) + "\n";
                showError(industryView, industryError);
            }
        }
        if (!okObjective) {
            if (view == null || view.getId() == objectiveView.getId()) {
                erroredFieldsList += "- " + getString(R.string.signup_objective_error) + "\n";
                showError(objectiveView, industryObjectiveError);
            }
        }
        if (okCompanyName && okUserName && okEmail && okPass && okIndustry && okObjective) {
            return true;
        }
        // Only the submit path asks for the dialog, which lists every failed field; blur and
        // selection checks just mark fields inline.
        if (showDialog) {
            AlertDialog.Builder errorsDialog = new AlertDialog.Builder(this);
            errorsDialog.setTitle(getString(R.string.create_register));
            errorsDialog.setMessage(erroredFieldsList);
            errorsDialog.setPositiveButton(
                    android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
            AlertDialog dialog = errorsDialog.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
        return false;
    }

    /**
     * Any method that is not HideReturns, including the default password masking, counts as hidden
     * and switches to visible; otherwise it masks again, and the icon changes with it.
     */
    private void togglePasswordVisibility(AppCompatEditText toggle, ImageView img) {
        if (!(toggle.getTransformationMethod() instanceof HideReturnsTransformationMethod)) {
            toggle.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            img.setImageDrawable(visibilityOffIcon);
        } else {
            toggle.setTransformationMethod(PasswordTransformationMethod.getInstance());
            img.setImageDrawable(visibilityIcon);
        }
    }

    private void submitCompanyRequest() {
        // One progress dialog is created and then reused on later submits; it cannot be cancelled,
        // so only an event, a handler result or the failure path below closes it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context, R.style.customAlertDialogStyle);
            progressDialog.setMessage(context.getString(R.string.sms_code_activity_verifying));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.show();
        analytics.logEvent("signupScreen_btnSignup__A__clk", null);
        final CompanySignupRequest request = new CompanySignupRequest(context);
        request.setCompanyName(companyName);
        request.setPhoneNumber(phone);
        request.setUserEmail(email);
        request.setUserName(userName);
        request.setUserPassword(password);
        request.setIndustry(industryValue); //send industry
        request.setTrialObjectives(selectedObjectives); //send objectives
        // The voucher is read at submit time, so a value filled in by the referrer lookup after
        // validation is still sent.
        if (voucherField.getText() != null)
            request.setVoucher(voucherField.getText().toString());
        //start request
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    request.register();
                } catch (ZmCompanyRegisterMissingInfo e) {
                    Logger.logException(e);
                    Logger.log(getClass().getName(), "Error to register new company activity!");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                            showErrorDialog(1);
                        }
                    });
                }
            }
        });
        t.start();
    }
}
