/*
 * Shows a customer's plan text inside a parent fragment. On each resume or unhide, refreshPlan
 * asks the parent for its current customer, accepting only three known parent types. showPlan then
 * joins the text-typed extra fields from the customer's "plan" and "plano" screen labels into one
 * string. The root view and plan TextView are created in onCreateView and must exist before
 * showPlan writes to them. When no customer is found, the text shown earlier stays as it is.
 */
package com.renriro.ui.fragments.customer;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renriro.app.BaseFragment;
import com.renriro.ui.fragments.visit.checkin.CheckinMainFragment;
import com.renriro.ui.fragments.visit.checkout.CheckoutMainFragment;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

import java.util.List;

public class CustomerPlanFragment extends BaseFragment {

    private View rootView;
    private TextView planText;

    private BaseFragment parentFragment;
    private Context context;

    @Override
    protected final Bundle buildState() {
        return null;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored here because showPlan needs it for getExtraFields and the icon drawing uses it
        // too.
        context = getActivity();
        View view = null;
        try {
            // the view is inflated once and reused
            if (rootView == null)
                rootView = inflater.inflate(R.layout.customer_plan_fragment, container, false);
            else if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
        } catch (InflateException e) {
            Logger.error(getClass().getName(), "Error inflating view!");
        }

        view = rootView;
        // The parent is cast to BaseFragment here and later checked against three concrete types;
        // any other parent yields no customer.
        parentFragment = (BaseFragment) getParentFragment();
        planText = view.findViewById(R.id.tvPlan);

        ImageView planIcon = view.findViewById(R.id.ivCustomerHeaderPlanIcon);
        // The header icon is the FontAwesome list icon, drawn in white at 30dp with 7dp padding.
        IconicsDrawable iconPlan = new IconicsDrawable(context).icon(FontAwesome.Icon.faw_list_alt)
                .colorRes(R.color.white).sizeDp(30).paddingDp(7);
        planIcon.setImageDrawable(iconPlan);

        return view;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Refreshing on each resume keeps the plan in step with whatever customer the parent holds
        // when the fragment returns.
        refreshPlan();
    }

    @Override
    public final void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Hidden fragments keep their views, so becoming visible again is the other point where
        // the parent's customer may have changed.
        if (!hidden) {
            refreshPlan();
        }
    }

    private void refreshPlan() {
        CustomerInfo customer = null;
        // Each parent type exposes getCustomer separately, so the checks run in order and the
        // first matching type supplies the customer.
        if (parentFragment instanceof CustomerMainFragment) {
            customer = ((CustomerMainFragment) parentFragment).getCustomer();
        } else if (parentFragment instanceof CheckinMainFragment) {
            customer = ((CheckinMainFragment) parentFragment).getCustomer();
        } else if (parentFragment instanceof CheckoutMainFragment) {
            customer = ((CheckoutMainFragment) parentFragment).getCustomer();
        }

        if (customer != null) {
            showPlan(customer);
        }
    }

    private void showPlan(CustomerInfo customer) {
        // There is nothing to write into before onCreateView has run.
        if (planText == null) return;

        if (customer == null) {
            planText.setText(getString(R.string.no_plan));
            return;
        }
        // the plan may be stored under either "plan" or "plano"; the latter wins
        List<CustomerInfo.ScreenLabel> planLabel = customer.getExtraFields(context, "plan");
        // This local string shadows the TextView field of the same name, which is why the view is
        // reached through this.planText below.
        String planText = "";
        if (planLabel != null && planLabel.size() > 0) {
            planText = extractText(planLabel, "plan", "plano");
        }
        planLabel = customer.getExtraFields(context, "plano");
        if (planLabel != null && planLabel.size() > 0) {
            planText = extractText(planLabel, "plano", "plan");
        }
        // Trimming means a value made only of spaces counts as empty and shows the no-plan string
        // instead.
        if (!TextUtils.isEmpty(planText)) {
            planText = planText.trim();
        }
        if (TextUtils.isEmpty(planText)) {
            this.planText.setText(getString(R.string.no_plan));
            return;
        }
        this.planText.setText(planText);
    }

    /**
     * Collects, from each screen label whose title matches either name ignoring case, the values
     * of all fields typed "text" or "string", appended in order with no separator. For example,
     * fields "Gold" and " Plus" give "Gold Plus". Labels with empty titles and fields with empty
     * values are skipped.
     */
    private static String extractText(List<CustomerInfo.ScreenLabel> planLabel, String linkValue, String linkValue2) {
        String planText = "";
        for (CustomerInfo.ScreenLabel pl : planLabel) {
            String lValue = pl.getTitle();
            if (TextUtils.isEmpty(lValue))
                continue;
            if (lValue.equalsIgnoreCase(linkValue) || lValue.equalsIgnoreCase(linkValue2)) {
                for (CustomerInfo.Label label : pl.getLabels()) {
                    for (CustomerInfo.ExtraField ef : label.getFields()) {
                        String vType = ef.getType();
                        if (!TextUtils.isEmpty(vType) && (vType.equalsIgnoreCase("text") || vType.equalsIgnoreCase("string"))) {
                            if (!TextUtils.isEmpty(ef.getValue())) {
                                planText += ef.getValue();
                            }
                        }
                    }
                }
            }
        }
        return planText;
    }

}
