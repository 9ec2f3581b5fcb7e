/*
 * Shows the parent PatientMainFragment's plan text in one TextView and refreshes it on every
 * resume and whenever the fragment is shown again; when the parent reports no plan, the text is
 * cleared.
 */
package com.renriro.ui.fragments.patient;

import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renriro.app.BaseFragment;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

public class PatientPlanFragment extends BaseFragment {

    private TextView planText;
    private View rootView;
    private PatientMainFragment mainFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        try {
            rootView = inflater.inflate(R.layout.patient_plan_fragment, container, false);
        } catch (InflateException e) {
            Logger.error(getClass().getName(), "Error inflating view!");
        }

        // The parent must be a PatientMainFragment, which builds and caches the plan text.
        mainFragment = (PatientMainFragment) getParentFragment();
        if (rootView != null)
            planText = rootView.findViewById(R.id.tvTherapeuticPlan);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updatePlanText();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden)
            updatePlanText();
    }

    private void updatePlanText() {
        // planText is null when inflation failed, and then updating is skipped.
        if (planText == null)
            return;
        // The parent caches the text, so the shown value does not change after its first load.
        if (mainFragment.hasPlan())
            planText.setText(mainFragment.loadPlanText());
        else
            planText.setText("");
    }

    @Override
    protected Bundle buildState() {
        return null;
    }

}
