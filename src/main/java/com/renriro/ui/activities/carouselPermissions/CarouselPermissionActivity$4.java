package com.renriro.ui.activities.carouselPermissions;

import android.view.View;

final class CarouselPermissionActivity$4 implements View.OnClickListener {
   final CarouselPermissionActivity activity;

   CarouselPermissionActivity$4(CarouselPermissionActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      CarouselPermissionActivity.setAskingStorage(this.activity, true);
      // Storage write is requested with the shared code 101, so the code alone does not say which
      // page asked.
      androidx.core.app.ActivityCompat.requestPermissions(this.activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 101);
   }
}
