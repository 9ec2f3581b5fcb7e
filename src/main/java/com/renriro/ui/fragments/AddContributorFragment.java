/*
 * Collects a contributor's name and phone number, validates them, asks for confirmation, and then
 * sends an invite on a background thread. A text watcher keeps phoneValid current, the send
 * listener reads it, and the terms checkbox enables or disables the send button. The invite result
 * arrives as an IndexHolder over EventBus while the fragment is started. On success a share
 * chooser opens, and its OK result sets inviteSent, which onResume uses to congratulate the user
 * and pop the fragment. A separate contact picker fills both fields from the address book.
 */
package com.renriro.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.renriro.app.BaseFragment;
import com.renriro.app.login.LoginPathHolder;
import com.renriro.general.GeneralHelper;
import com.renriro.ui.activities.MainActivity;
import com.hbb20.CountryCodePicker;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.brarinix.zoemob.api.account.AppUserInviteRequest;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.engine.IndexHolder;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.zlifecare.R;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddContributorFragment extends BaseFragment {

    private View rootView;
    private EditText nameInput;
    EditText phoneInput;
    CountryCodePicker countryCodePicker;
    private Button pickContactButton;
    private Button sendInviteButton;
    private ImageView termsBackground;
    private CheckBox termsCheckBox;
    private TextView termsTextView;
    MainActivity hostActivity;
    Context hostContext;
    private SettingsStore prefs;
    PanelAccess dbAccess;
    Company2 companyData;
    PhoneNumberUtil phoneUtil;
    private Dialog confirmDialog;
    private Toast toast;
    /**
     * Starts false, so sending is refused until the watcher has seen a number that passes
     * validation.
     */
    boolean phoneValid = false;
    /**
     * The contact name, together with the two fields below, is captured when the user presses
     * send. contactName is also reused later in the share message.
     */
    String contactName = "";
    String dialCode = "";
    private String phoneNumber = "";
    /**
     * Set when the share chooser (request 9479) returns RESULT_OK. onResume() then shows the success
     * toast and calls onContributorAdded.
     */
    private boolean inviteSent = false;

    /**
     * Keeps the send button enabled exactly while the terms box is checked, and refreshes the
     * highlight behind the box.
     */
    private CompoundButton.OnCheckedChangeListener termsCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            sendInviteButton.setEnabled(isChecked);
            updateTermsBackground();
        }
    };

    private View.OnClickListener pickContactListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent pickContactIntent = new Intent(Intent.ACTION_PICK);
            pickContactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            // Started on the host activity under request code 9478, which onActivityResult matches
            // to fill in the fields.
            hostActivity.startActivityForResult(pickContactIntent, 9478);
        }
    };

    private final View.OnClickListener sendInviteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // nameInput is only null before onCreateView has run.
            if (nameInput == null) {
                return;
            }
            if (nameInput.getText() == null) {
                nameInput.setBackground(ContextCompat.getDrawable(hostContext,R.drawable.input_required_bg));
                showToast(getString(R.string.contact_name_entered));
                return;
            }
            if (TextUtils.isEmpty(nameInput.getText().toString())) {
                nameInput.setBackground(ContextCompat.getDrawable(hostContext,R.drawable.input_required_bg));
                showToast(getString(R.string.contact_name_entered));
                return;
            }
            // Replaces the "required" drawable with the plain input colour once the name is
            // present.
            nameInput.setBackgroundColor(ContextCompat.getColor(hostContext, R.color.inputs_bg_color));

            // phoneValid reflects the latest watcher run. Text set by the contact picker also
            // triggers that watcher.
            if (!phoneValid) {
                showToast(getString(R.string.contact_phone_correct));
                phoneInput.setBackground(ContextCompat.getDrawable(hostContext,R.drawable.input_required_bg));
                return;
            }

            phoneInput.setBackgroundColor(ContextCompat.getColor(hostContext, R.color.inputs_bg_color));

            // CONFIRM INVITE!

            dialCode = countryCodePicker.getFullNumberWithPlus();
            phoneNumber = countryCodePicker.getFormattedFullNumber();
            contactName = nameInput.getText().toString();

            // The message is parsed as HTML below, with "|name|" and "|phone|" replaced first.
            String confirmInviteMsg = getString(R.string.add_contributor_confirm)
                    .replace("|name|", contactName)
                    .replace("|phone|", phoneNumber);

            AlertDialog.Builder confirmInviteDialogBuilder = new AlertDialog.Builder(hostContext, R.style.customAlertDialogStyle);

            // The flags overload of Html.fromHtml exists from API 24; older versions use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= 24) {
                confirmInviteDialogBuilder.setMessage(Html.fromHtml(confirmInviteMsg, Html.FROM_HTML_MODE_LEGACY));
            } else {
                confirmInviteDialogBuilder.setMessage(Html.fromHtml(confirmInviteMsg));
            }

            confirmInviteDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            confirmInviteDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The loading indicator is turned off again in onMessageEvent.
                    hostActivity.showLoading(true);

                    // The onboarding step is marked as soon as the user confirms, before the
                    // invite result is known.
                    GeneralHelper.markDashboardOnboard(hostContext,
                            companyData.getId(),
                            dbAccess.getAppUserId(),
                            "dashboardOnboard5");

                    // The request runs off the main thread. Nothing here waits for it; the outcome
                    // is handled when an IndexHolder event reaches onMessageEvent.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            new AppUserInviteRequest(hostContext).sendInvite(dbAccess.getAppUserId(), contactName, dialCode);
                        }
                    }).start();
                }
            });

            confirmDialog = confirmInviteDialogBuilder.create();
            confirmDialog.show();
        }
    };

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        // Assumes the host is a MainActivity with a current company and app user, since both are
        // read straight away.
        rootView = inflater.inflate(R.layout.add_contributor_fragment, container, false);

        this.hostContext = getActivity();
        this.hostActivity = (MainActivity) getActivity();
        this.prefs = SettingsFactory.create(hostContext);

        // A single parser instance is created per view and used by the watcher to check the number
        // type.
        this.phoneUtil = PhoneNumberUtil.createInstance(hostContext);

        this.companyData = this.hostActivity.getCurrentCompany();
        this.dbAccess = this.hostActivity.getCurrentAppUser();

        ImageView ivHeaderIcon = rootView.findViewById(R.id.ivHeaderIcon);
        IconicsDrawable headerDrawable = new IconicsDrawable(this.hostContext)
                .icon(GoogleMaterial.Icon.gmd_person)
                .sizeDp(30)
                .paddingDp(7)
                .colorRes(R.color.white);
        ivHeaderIcon.setImageDrawable(headerDrawable);

        nameInput = rootView.findViewById(R.id.etContactName);
        phoneInput = rootView.findViewById(R.id.etContactPhone);
        countryCodePicker = rootView.findViewById(R.id.ccpCountryCode);
        pickContactButton = rootView.findViewById(R.id.btnPickContact);
        sendInviteButton = rootView.findViewById(R.id.btnSendInvite);
        termsBackground = rootView.findViewById(R.id.ivCbBg);
        termsCheckBox = rootView.findViewById(R.id.cbReadTerms);
        termsTextView = rootView.findViewById(R.id.tvReadTerms);

        String termsStr = getString(R.string.add_contributor_terms).replace("|company|", companyData.getName());

        termsTextView.setText(termsStr);
        // The listener is attached before the first background update, so the highlight matches
        // the box's initial state.
        termsCheckBox.setOnCheckedChangeListener(this.termsCheckListener);

        this.updateTermsBackground();

        // Initiate the phone number listener
        countryCodePicker.registerCarrierNumberEditText(phoneInput);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Validation has two stages. The picker must accept the number, and its parsed
                // type must then be mobile, fixed-line-or-mobile or personal. For example, a valid
                // pure fixed-line number ends up invalid.
                boolean isValid = countryCodePicker.isValidFullNumber();

                if (isValid) {
                    try {
                        Phonenumber.PhoneNumber phoneObj = phoneUtil.parse(
                                countryCodePicker.getFullNumberWithPlus(),
                                countryCodePicker.getSelectedCountryNameCode());

                        PhoneNumberUtil.PhoneNumberType phoneType = phoneUtil.getNumberType(phoneObj);

                        if (phoneType != PhoneNumberUtil.PhoneNumberType.MOBILE
                                && phoneType != PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE
                                && phoneType != PhoneNumberUtil.PhoneNumberType.PERSONAL_NUMBER) {
                            isValid = false;

                        }
                    } catch (NumberParseException e) {
                        isValid = true;
                    }
                }

                if (isValid) {
                    phoneInput.setBackgroundColor(ContextCompat.getColor(hostContext, R.color.inputs_bg_color));
                } else {
                    phoneInput.setBackground(ContextCompat.getDrawable(hostContext,R.drawable.input_required_bg));
                }
                // Stored only after the background has been updated, for the send listener to
                // read.
                phoneValid = isValid;
            }
        });

        // Add contact button click
        pickContactButton.setOnClickListener(this.pickContactListener);

        // Send invite button click
        sendInviteButton.setOnClickListener(this.sendInviteListener);

        return rootView;
    }

    /**
     * Shows the bg_cb_terms highlight while the box is unchecked and clears it once checked. The
     * null guard covers calls made before the views are bound.
     */
    private void updateTermsBackground() {
        if (this.termsBackground != null && this.termsCheckBox != null) {
            if (!this.termsCheckBox.isChecked()) {
                // View.setBackground exists from API 16; older versions use setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= 16) {
                    this.termsBackground.setBackground(ContextCompat.getDrawable(hostContext,R.drawable.bg_cb_terms));
                } else {
                    this.termsBackground.setBackgroundDrawable(ContextCompat.getDrawable(hostContext,R.drawable.bg_cb_terms));
                }
            } else {
                if (Build.VERSION.SDK_INT >= 16) {
                    this.termsBackground.setBackground(null);
                } else {
                    this.termsBackground.setBackgroundDrawable(null);
                }
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Registration here and unregistration in onStop() must stay paired, or events keep arriving
        // after the fragment stops.
        EventBus.getDefault().register(this);
    }

    @Override
    public final void onStop() {
        super.onStop();
        // An IndexHolder posted while the fragment is stopped is not delivered here.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public final void onResume() {
        super.onResume();

        // inviteSent is only true after the share chooser returned RESULT_OK. This shows the
        // congratulation toast and leaves the screen.
        if (inviteSent) {
            showToast(getString(R.string.congrats_add_contributor));
            hostActivity.popFragment();
        }
    }

    @Override
    protected final Bundle buildState() {
        // This screen keeps no state to restore.
        return null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(IndexHolder indexHolder) {
        this.hostActivity.showLoading(false);

        if(indexHolder != null && indexHolder.getIndex() == 2) {

            showToast(getString(R.string.error_add_contributor));

        } else if(indexHolder != null && indexHolder.getIndex() == 1) {

            this.showToast(getString(R.string.contributor_success_added));

            // Stores the string "true" as the onboarding flag for a new contributor.
            prefs.putValue("onbNewContributor", String.valueOf(true));

            // Posts a LoginPathHolder event after a successful add, before the share chooser
            // opens.
            EventBus.getDefault().post(new LoginPathHolder());

            // Ask the user to share the invitation with the new contributor.
            String shareMsg = getString(R.string.add_contributor_share)
                    .replace("|name|", contactName)
                    .replace("|company|", companyData.getName());

            // Builds the share subject from a fixed prefix and the localized word for contributor.
            String shareSubject = "Crewbase - " + getString(R.string.contributor);

            Intent sendIntent = new Intent();
            sendIntent.setAction(android.content.Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);

            // The result comes back under request code 9479 and sets inviteSent.
            this.hostActivity.startActivityForResult(
                    Intent.createChooser(sendIntent, getString(R.string.send_invitation)),
                    9479);
        }
    }

    private void showToast(String str) {
        // Cancels the previous toast so that rapid messages replace each other instead of
        // queueing.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = Toast.makeText(hostContext, str, Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Any result other than RESULT_OK, such as backing out of the chooser, leaves inviteSent
        // false, so the fragment stays open.
        if (requestCode == 9479) {
            if (resultCode == Activity.RESULT_OK) {
                this.inviteSent = true;
            }
        }

        if (requestCode == 9478) {
            // check whether the result is ok
            if (resultCode == Activity.RESULT_OK) {
                // Get Contact Uri
                Uri contactUri = intent.getData();
                // Query the content uri
                String[] projection = {
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                };
                // The picked URI is queried for its number and display name. Only the first row is
                // used.
                Cursor cursor = getContext().getContentResolver()
                        .query(contactUri, projection, null, null, null);
                if(cursor != null) {
                    if(cursor.moveToFirst()) {
                        // column index of the phone number
                        int phoneIndex = cursor.getColumnIndex(projection[0]);
                        // column index of the contact name
                        int nameIndex = cursor.getColumnIndex(projection[1]);
                        String number = cursor.getString(phoneIndex);
                        String name = cursor.getString(nameIndex);

                        // Set the value to the textviews
                        nameInput.setText(name);
                        // Setting the phone text runs the watcher, so phoneValid is recomputed for
                        // the picked number.
                        phoneInput.setText(number);
                    }
                    // The cursor is closed whether or not it had a row.
                    cursor.close();
                }
            }
        }
    }
}
