/*
 * Shows the fragment_company_blocked layout with a large white exclamation-circle icon built in
 * code, and saves no state.
 */
package com.renriro.ui.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.renriro.app.BaseFragment;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.zlifecare.R;

public class CompanyBlockedFragment extends BaseFragment {
    private View rootView;
    private Drawable warningIcon;
    private Context context;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_company_blocked, container, false);

        this.context = getContext();

        // The icon is drawn 140dp square with 20dp of padding, tinted with the app's white colour.
        this.warningIcon = new IconicsDrawable(this.context)
                .icon(FontAwesome.Icon.faw_exclamation_circle)
                .color(ContextCompat.getColor(this.context, R.color.white))
                .paddingDp(20)
                .sizeDp(140);

        ImageView ivWarningIcon = rootView.findViewById(R.id.ivWarningIcon);
        ivWarningIcon.setImageDrawable(this.warningIcon);

        return rootView;
    }

    @Override
    protected final Bundle buildState() {
        return null;
    }
}
