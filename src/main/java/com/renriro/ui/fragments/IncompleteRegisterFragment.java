/*
 * Inflates the incomplete-registration layout once, detaching and reusing that view on later
 * calls, and saves no state of its own.
 */
package com.renriro.ui.fragments;

import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renriro.app.BaseFragment;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

public class IncompleteRegisterFragment extends BaseFragment
{
    private View rootView;

@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Check for an existing view or parent hierarchy.
        if (rootView != null)
        {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
            {
                parent.removeView(rootView);
            }
        }

        try
        {
            // If inflation fails, the error is logged and rootView keeps its earlier value, which
            // is null the first time.
            rootView = inflater
                    .inflate(R.layout.fragment_incomplete_register, container, false);
        }

        catch (InflateException exception)
        {
            Logger.error(getClass().getName(), "Error inflating view!");
        }

        return rootView;
    }

  @Override
    protected Bundle buildState()
    {
        return null;
    }
}
