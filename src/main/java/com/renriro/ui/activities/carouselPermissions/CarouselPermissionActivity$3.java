package com.renriro.ui.activities.carouselPermissions;

import android.view.View;

final class CarouselPermissionActivity$3 implements View.OnClickListener {
   final CarouselPermissionActivity activity;

   CarouselPermissionActivity$3(CarouselPermissionActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      CarouselPermissionActivity.setAskingCamera(this.activity, true);
      // Camera is requested with the shared code 101, so the code alone does not say which page
      // asked.
      androidx.core.app.ActivityCompat.requestPermissions(this.activity, new String[]{"android.permission.CAMERA"}, 101);
   }
}
