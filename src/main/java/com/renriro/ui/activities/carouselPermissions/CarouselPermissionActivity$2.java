package com.renriro.ui.activities.carouselPermissions;

import android.content.Intent;
import android.view.View;

final class CarouselPermissionActivity$2 implements View.OnClickListener {
   final CarouselPermissionActivity activity;

   CarouselPermissionActivity$2(CarouselPermissionActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      CarouselPermissionActivity.setGpsSettingsOpened(this.activity, true);
      // Opens the system location settings screen instead of asking for a runtime permission.
      this.activity.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
   }
}
