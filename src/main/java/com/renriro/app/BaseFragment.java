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
        // Each new view clears the flag, so the guarded part of K() runs once per view.
        initialized = false;
    }

    @Override
    public void b(boolean value) {
        super.b(value);
    }

    @Override
    public final void setTargetFragment(Fragment fragment, int requestCode) {
        super.setTargetFragment(fragment, requestCode);
    }

    @Override
    public void g() {
        super.g();
    }

    @Override
    public void K() {
        super.K();

        // Only the first K() call after onViewCreated gets past here.
        if (initialized) {
            return;
        }

        initialized = true;
    }

    @Override
    public void L() {
        super.L();
    }

    @Override
    public void h() {
        super.h();
    }

    @Override
    public void M() {
        super.M();
    }

    @Override
    public void e(Bundle outState) {
        // When I() is null, the last stored snapshot is written back unchanged. Otherwise i() may
        // have set restoreState, and then its snapshot is reused instead of calling buildState()
        // again.
        if (I() == null) {
            outState.putBundle("FRAGMENT_STATE", savedState);
        } else {
            outState.putBundle("FRAGMENT_STATE", restoreState ? savedState : buildState());
        }

        // The snapshot from i() serves one save only.
        restoreState = false;
        super.e(outState);
    }


    @Override
    public final void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        if (savedInstanceState != null) {
            savedState = savedInstanceState.getBundle("FRAGMENT_STATE");
        }
    }

    @Override
    public final void i() {
        // Snapshot taken before super.i() so the next e() can still write it.
        savedState = buildState();
        restoreState = true;
        super.i();
    }

    // State kept in the "FRAGMENT_STATE" bundle entry
    protected abstract Bundle buildState();

    public boolean isRetainingState() {
        return true;
    }
}
