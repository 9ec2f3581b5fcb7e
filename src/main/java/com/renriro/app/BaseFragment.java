package com.renriro.app;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {
    private Bundle savedState;
    private boolean restoreState;

    private boolean initialized = false;

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each new view clears the flag, so the guarded part of onResume() runs once per view.
        initialized = false;
        restoreState = false;
    }

    @Override
    public void onHiddenChanged(boolean value) {
        super.onHiddenChanged(value);
    }

    @Override
    public final void setTargetFragment(Fragment fragment, int requestCode) {
        super.setTargetFragment(fragment, requestCode);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the first onResume() call after onViewCreated gets past here.
        if (initialized) {
            return;
        }

        initialized = true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // When getView() is null, the last stored snapshot is written back unchanged. Otherwise the
        // current view is built into the state, since onViewCreated() cleared restoreState.
        if (getView() == null) {
            outState.putBundle("FRAGMENT_STATE", savedState);
        } else {
            outState.putBundle("FRAGMENT_STATE", restoreState ? savedState : buildState());
        }

        // The snapshot from onDestroyView() serves one save only.
        restoreState = false;
        super.onSaveInstanceState(outState);
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            savedState = savedInstanceState.getBundle("FRAGMENT_STATE");
        }
    }

    @Override
    public final void onDestroyView() {
        // Snapshot taken before super.onDestroyView() so the next onSaveInstanceState() can still write it.
        savedState = buildState();
        restoreState = true;
        super.onDestroyView();
    }

    // State kept in the "FRAGMENT_STATE" bundle entry
    protected abstract Bundle buildState();

    public boolean isRetainingState() {
        return true;
    }
}
