/*
 * Shows a single layout, chosen by resource id, as a fragment page. newInstance stores the id in
 * the arguments, and onCreateView inflates it, so instances need to be created through
 * newInstance.
 */
package com.renriro.ui.activities.carouselPermissions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renriro.app.BaseFragment;

public final class CarouselPermissionFragment extends BaseFragment {
   public static CarouselPermissionFragment newInstance(int layoutResId) {
      CarouselPermissionFragment carouselPermissionFragment = new CarouselPermissionFragment();
      Bundle bundle = new Bundle();
      bundle.putInt("layoutid", layoutResId);
      carouselPermissionFragment.setArguments(bundle);
      return carouselPermissionFragment;
   }

   @Override
   protected final Bundle buildState() {
      return null;
   }

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // If the key is missing, the -1 default is not a valid layout resource.
      return inflater.inflate(this.getArguments().getInt("layoutid", -1), container, false);
   }
}
