package com.renriro.ui.activities.carouselPermissions;

import android.view.View;

final class CarouselPermissionActivity$5 implements View.OnClickListener {
   final CarouselPermissionActivity activity;

   CarouselPermissionActivity$5(CarouselPermissionActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      CarouselPermissionActivity.setAskingAudio(this.activity, true);
      // Audio recording is requested with the shared code 101, so the code alone does not say
      // which page asked.
      androidx.core.app.ActivityCompat.requestPermissions(this.activity, new String[]{"android.permission.RECORD_AUDIO"}, 101);
   }
}
