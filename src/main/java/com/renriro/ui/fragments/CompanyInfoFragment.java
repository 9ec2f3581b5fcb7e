/*
 * Shows the current company's name, the current app user as seller, the app version and a list of
 * the company's planner contacts, each with tap actions for e-mail and phone. onCreateView binds
 * the views, takes the company and seller from MainActivity and registers a listener for company
 * changes. refreshContent rebuilds the contact list from scratch on each start, each time the
 * fragment is shown again, and whenever the listener reports a different company or seller.
 * Contact rows get their value rows from addContactMethodRow, which stores each value as a view
 * tag. The click listeners read that tag to dial, compose an e-mail or copy the value on long
 * press.
 */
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.renriro.app.BaseFragment;
import com.renriro.general.GeneralHelper;
import com.renriro.ui.activities.MainActivity;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

import java.util.List;

public class CompanyInfoFragment extends BaseFragment {

  private Context context;
  private LayoutInflater layoutInflater;

  private View rootView;
  private LinearLayout companyInfoLayout;
  private MainActivity mainActivity;
  private Drawable emailIcon;
  private Drawable phoneIcon;

  /**
   * Both are set in onCreateView and replaced by companyListener. refreshContent dereferences
   * them, so it must not run before onCreateView.
   */
  private Company2 company;
  private PanelAccess seller;
  private TextView tvSellerName;
  private TextView tvCompanyName;
  private LinearLayout customerContainer;
  private Toast toast;

  /**
   * Reset to 0 whenever the hidden state changes.
   */
  private int selectedIndex = 0;

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.company_info_fragment, container, false);
    context = getActivity();
    mainActivity = (MainActivity) getActivity();
    layoutInflater = inflater;

    // Both icons are built once, white and 40dp, and set on every e-mail or phone action row.
    emailIcon = new IconicsDrawable(context)
        .icon(GoogleMaterial.Icon.gmd_email)
        .color(ContextCompat.getColor(context, R.color.white))
        .sizeDp(40);
    phoneIcon = new IconicsDrawable(context)
        .icon(GoogleMaterial.Icon.gmd_local_phone)
        .color(ContextCompat.getColor(context, R.color.white))
        .sizeDp(40);

    company = mainActivity.getCurrentCompany();
    seller = mainActivity.getCurrentAppUser();

    // Registered under the simple class name, so the activity holds one listener per fragment
    // class under that key.
    mainActivity.registerCompanyListener(getClass().getSimpleName(), companyListener);

    setHasOptionsMenu(false);
    mainActivity.invalidateOptionsMenu();

    if (rootView != null) {
      tvSellerName = rootView.findViewById(R.id.tvSellerName);
      tvCompanyName = rootView.findViewById(R.id.tvCompanyName);
      customerContainer = rootView.findViewById(R.id.llCustomerContacts);
      companyInfoLayout = rootView.findViewById(R.id.llCompanyInfo);

      // The label is the version string resource followed by a space and the package's
      // versionName. If the package lookup fails, the error is logged and only the resource text
      // is shown.
      String versionName = getString(R.string.version);
      try {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        versionName += " " + packageInfo.versionName;
      } catch (PackageManager.NameNotFoundException e) {
        Logger.error(getClass().getSimpleName(), "Error to get version name from app.");
      }

      TextView tvAppVersion = rootView.findViewById(R.id.tvAppVersion);
      tvAppVersion.setText(versionName);
    }

    return rootView;
  }

  /**
   * Refreshes only when the company id or the seller row id differs from the current one, so
   * re-announcing the same pair does not rebuild the list.
   */
  private MainActivity.CompanyChangeListener companyListener =
      new MainActivity.CompanyChangeListener() {
        @Override public final void onCompanyChanged(Company2 newCompany, PanelAccess newSeller) {
          if (company.getId() != newCompany.getId() || seller.getRowId() != newSeller.getRowId()) {
            company = newCompany;
            seller = newSeller;
            refreshContent();
          }
        }
      };

  /**
   * Hiding alone does not refresh; the list is rebuilt when the fragment becomes visible again, so
   * it reflects any change made while it was hidden.
   */
  @Override
  public final void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);

    selectedIndex = 0;

    if (!hidden) {
      refreshContent();
    }
  }

  @Override public final void onStart() {
    super.onStart();
    refreshContent();
  }

  /**
   * Sets both names, then clears the contact container and adds one inflated row per planner that
   * passes the e-mail filter. Clearing first keeps repeated refreshes from stacking duplicate
   * rows. A planner with a null e-mail skips the filter and is listed.
   */
  private void refreshContent() {
    tvSellerName.setText(seller.getName());
    tvCompanyName.setText(company.getName());

    List<Company2.Planner> planners = company.parsePlanners();
    if (customerContainer != null) {
      customerContainer.removeAllViews();
    }

    if (planners.size() > 0) {
      for (Company2.Planner planner : planners) {
        String email = planner.getEmail();

        // Contacts whose e-mail contains one of these markers are not listed
        if (email != null && (email.contains("vendorapp") || email.contains("staffsuite")
            || email.contains("healthdesk") || email.contains("zw"))) {
          continue;
        }

        // Inflated without attaching, so the row is added to the container only after its views
        // are filled in.
        LinearLayout customerRow = (LinearLayout) layoutInflater.inflate(R.layout.customer_row, customerContainer, false);
        // The 15dp bottom padding spaces consecutive contacts apart.
        customerRow.setPadding(0, 0, 0, GeneralHelper.dpToPx(15, context));
        TextView tvContactName = customerRow.findViewById(R.id.tvContactName);
        TextView tvContactFunction = customerRow.findViewById(R.id.tvContactFunction);
        LinearLayout llBirthday = customerRow.findViewById(R.id.llBirthday);
        llBirthday.setVisibility(View.GONE);

        tvContactName.setText(planner.getFullName());
        tvContactFunction.setVisibility(View.GONE);

        // Empty or null values get no method row. A planner with neither an e-mail nor a phone
        // still shows a row with just the name.
        if (!TextUtils.isEmpty(planner.getEmail())) {
          addContactMethodRow(customerRow, email, "email");
        }
        if (!TextUtils.isEmpty(planner.getPhone())) {
          addContactMethodRow(customerRow, planner.getPhone(), "phone");
        }

        customerContainer.addView(customerRow);
      }
    }
  }

  /**
   * Inflates one value row into the contact's llContactMethodsWrapper. Its icon and tap action are
   * chosen by matching type against "email" or "phone"; any other type gets the text and copy
   * action but no icon or click handler. Calling it twice on one contact appends two rows, e-mail
   * first.
   */
  private void addContactMethodRow(LinearLayout customerRow, String method, String type) {
    LinearLayout llContactMethodsWrapper =
        customerRow.findViewById(R.id.llContactMethodsWrapper);
    RelativeLayout customerMethodRow = (RelativeLayout) layoutInflater.inflate(
        R.layout.customer_method_row, llContactMethodsWrapper, false);
    customerMethodRow.setPadding(0,
        GeneralHelper.dpToPx(3, context), 0, GeneralHelper.dpToPx(3, context));

    TextView tvContactMethodValue =
        customerMethodRow.findViewById(R.id.tvContactMethodValue);
    ImageView ivContactMethodMethodAction =
        customerMethodRow.findViewById(R.id.ivContactMethodMethodAction);

    tvContactMethodValue.setText(method);
    // The value goes on both views as a tag, so each listener recovers it from the view it is
    // attached to without holding per-row state.
    ivContactMethodMethodAction.setTag(method);
    tvContactMethodValue.setTag(method);

    tvContactMethodValue.setOnLongClickListener(copyLongClickListener);

    if (type.contains("email")) {
      ivContactMethodMethodAction.setImageDrawable(emailIcon);
      ivContactMethodMethodAction.setOnClickListener(emailClickListener);
    } else if (type.contains("phone")) {
      ivContactMethodMethodAction.setImageDrawable(phoneIcon);
      ivContactMethodMethodAction.setOnClickListener(phoneClickListener);
    }

    llContactMethodsWrapper.addView(customerMethodRow);
  }

  private View.OnClickListener copyClickListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      String clipboardValue = (String) v.getTag();
      if (!TextUtils.isEmpty(clipboardValue)) {
        ClipboardManager clipboard =
            (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("ContactValue", clipboardValue);
        clipboard.setPrimaryClip(clip);
        // Cancelling the previous toast makes a fresh copy replace the old message instead of
        // queueing behind it.
        if (toast != null) toast.cancel();
        toast = Toast.makeText(context,
            String.format(context.getString(R.string.clipboard_copy_successful), clipboardValue),
            Toast.LENGTH_SHORT);
        toast.show();
      }
    }
  };

  private View.OnLongClickListener copyLongClickListener = new View.OnLongClickListener() {
    @Override public boolean onLongClick(View v) {
      // Non-empty values are copied to the clipboard as plain text labelled "ContactValue", and a
      // toast reports the copied value.
      String clipboardValue = (String) v.getTag();
      if (!TextUtils.isEmpty(clipboardValue)) {
        ClipboardManager clipboard =
            (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("ContactValue", clipboardValue);
        clipboard.setPrimaryClip(clip);
        if (toast != null) {
          toast.cancel();
        }
        toast = Toast.makeText(context,
            String.format(context.getString(R.string.clipboard_copy_successful), clipboardValue),
            Toast.LENGTH_SHORT);
        toast.show();
      }
      // Returning false leaves the long click unconsumed, so the view can still pass it on to
      // other long-press handling.
      return false;
    }
  };

  private View.OnClickListener phoneClickListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      // The tag holds the phone text exactly as stored on the planner, and it is passed to the
      // dialer helper unchanged.
      String phoneNumber = (String) v.getTag();
      GeneralHelper.dialPhone(context, phoneNumber);
    }
  };

  private View.OnClickListener emailClickListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      String plannerEmail = (String) v.getTag();
      // A missing or empty tag does nothing instead of opening an e-mail with no recipient.
      if (TextUtils.isEmpty(plannerEmail)) {
        return;
      }
      GeneralHelper.sendEmail(context, new String[]{plannerEmail});
    }
  };

  /**
   * Returns no state bundle.
   */
  @Override protected final Bundle buildState() {
    return null;
  }
}
