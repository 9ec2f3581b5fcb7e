package com.renriro.ui.activities.carouselPermissions;

import android.view.View;

final class CarouselPermissionActivity$14 implements View.OnClickListener {
   final CarouselPermissionActivity activity;

   CarouselPermissionActivity$14(CarouselPermissionActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      CarouselPermissionActivity.setAskingLocation(this.activity, true);
      // Fine location is requested, together with background location only where the platform allows both at once. They use request code 101, the same
      // code the other permission pages use.
      if (android.os.Build.VERSION.SDK_INT >= 30) {
         androidx.core.app.ActivityCompat.requestPermissions(this.activity, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 101);
      } else {
         androidx.core.app.ActivityCompat.requestPermissions(this.activity, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION"}, 101);
      }
   }
}
