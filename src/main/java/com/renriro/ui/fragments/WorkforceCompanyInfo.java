package com.renriro.ui.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.util.Logger;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.renriro.app.BaseFragment;
import com.renriro.general.GeneralHelper;
import com.renriro.ui.activities.MainActivity;
import com.zlifecare.R;

import java.util.List;

/**
 * The company info screen of the workforce app (drawer item 10010; {@link CompanyInfoFragment} is
 * the lifecare one). It shows the same data: the user's name, the company's name, the company's
 * contacts (planners) with e-mail and phone actions, a long press copying a value, and the app
 * version. It follows company switches made in the drawer.
 */
public class WorkforceCompanyInfo extends BaseFragment {

    private Context context;
    private LayoutInflater layoutInflater;
    private MainActivity mainActivity;

    private Drawable emailIcon;
    private Drawable phoneIcon;

    private Company2 company;
    private PanelAccess appUser;

    private TextView tvUserName;
    private TextView tvCompanyName;
    private LinearLayout llCompanyContacts;
    private Toast toast;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_workforce_company_info, container, false);
        context = getActivity();
        mainActivity = (MainActivity) getActivity();
        layoutInflater = inflater;

        emailIcon = new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_email)
                .colorRes(R.color.icon_card_secondary)
                .sizeDp(40);
        phoneIcon = new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_local_phone)
                .colorRes(R.color.icon_card_secondary)
                .sizeDp(40);

        company = mainActivity.getCurrentCompany();
        appUser = mainActivity.getCurrentAppUser();

        mainActivity.registerCompanyListener(getClass().getSimpleName(), companyListener);

        setHasOptionsMenu(false);
        mainActivity.invalidateOptionsMenu();

        tvUserName = rootView.findViewById(R.id.tvUserName);
        tvCompanyName = rootView.findViewById(R.id.tvCompanyName);
        llCompanyContacts = rootView.findViewById(R.id.llCompanyContacts);

        // Without the package info the label shows the version prefix only.
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(getClass().getSimpleName(), "Error to get version name from app.");
        }
        TextView tvAppVersion = rootView.findViewById(R.id.tvAppVersion);
        tvAppVersion.setText(getString(R.string.workforce_info_version, versionName));

        return rootView;
    }

    @Override
    public void onDestroy() {
        // A null listener removes this screen's registration.
        if (mainActivity != null) {
            mainActivity.registerCompanyListener(getClass().getSimpleName(), null);
        }
        super.onDestroy();
    }

    private MainActivity.CompanyChangeListener companyListener = new MainActivity.CompanyChangeListener() {
        @Override
        public void onCompanyChanged(Company2 newCompany, PanelAccess newAppUser) {
            company = newCompany;
            appUser = newAppUser;
            refreshContent();
        }
    };

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshContent();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshContent();
    }

    /**
     * Fills the user, company and contact views from the current company and user.
     */
    private void refreshContent() {
        if (tvUserName == null) {
            return;
        }

        tvUserName.setText(appUser != null ? appUser.getName() : "");
        tvCompanyName.setText(company != null ? company.getName() : "");

        // Old rows are removed so repeated refreshes do not stack contacts.
        llCompanyContacts.removeAllViews();
        if (company == null) {
            return;
        }

        List<Company2.Planner> planners = company.parsePlanners();
        for (Company2.Planner planner : planners) {
            String email = planner.getEmail();

            // Contacts whose e-mail carries one of these markers are not listed.
            if (email != null && (email.contains("vendorapp") || email.contains("staffsuite")
                    || email.contains("healthdesk") || email.contains("zw"))) {
                continue;
            }

            LinearLayout contactRow = (LinearLayout) layoutInflater.inflate(
                    R.layout.workforce_company_contact_row, llCompanyContacts, false);
            TextView tvContactName = contactRow.findViewById(R.id.tvContactName);
            tvContactName.setText(planner.getFullName());

            if (!TextUtils.isEmpty(email)) {
                addContactMethodRow(contactRow, email, emailIcon, emailClickListener);
            }
            if (!TextUtils.isEmpty(planner.getPhone())) {
                addContactMethodRow(contactRow, planner.getPhone(), phoneIcon, phoneClickListener);
            }

            llCompanyContacts.addView(contactRow);
        }
    }

    /**
     * Adds a row with the value and its action icon; the value is kept as the tag of both views.
     */
    private void addContactMethodRow(LinearLayout contactRow, String value, Drawable icon,
                                     View.OnClickListener actionListener) {
        LinearLayout llContactMethods = contactRow.findViewById(R.id.llContactMethods);
        LinearLayout methodRow = (LinearLayout) layoutInflater.inflate(
                R.layout.workforce_company_contact_method_row, llContactMethods, false);

        TextView tvContactMethodValue = methodRow.findViewById(R.id.tvContactMethodValue);
        ImageView ivContactMethodAction = methodRow.findViewById(R.id.ivContactMethodAction);

        tvContactMethodValue.setText(value);
        tvContactMethodValue.setTag(value);
        tvContactMethodValue.setOnLongClickListener(copyLongClickListener);

        ivContactMethodAction.setTag(value);
        ivContactMethodAction.setImageDrawable(icon);
        ivContactMethodAction.setOnClickListener(actionListener);

        llContactMethods.addView(methodRow);
    }

    private View.OnLongClickListener copyLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            String value = (String) v.getTag();
            if (TextUtils.isEmpty(value)) {
                return false;
            }
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("ContactValue", value));
            // The previous toast is cancelled so quick copies replace the message.
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(context, getString(R.string.workforce_info_copied, value), Toast.LENGTH_SHORT);
            toast.show();
            return true;
        }
    };

    private View.OnClickListener phoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GeneralHelper.dialPhone(context, (String) v.getTag());
        }
    };

    private View.OnClickListener emailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String email = (String) v.getTag();
            if (!TextUtils.isEmpty(email)) {
                GeneralHelper.sendEmail(context, new String[]{email});
            }
        }
    };

    @Override
    protected Bundle buildState() {
        return null;
    }
}
