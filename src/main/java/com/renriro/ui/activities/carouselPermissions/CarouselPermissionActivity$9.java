package com.renriro.ui.activities.carouselPermissions;

final class CarouselPermissionActivity$9 implements Runnable {
   final CarouselPermissionActivity activity;

   CarouselPermissionActivity$9(CarouselPermissionActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // Defers the activity's openMainScreen call until this runnable is run.
      CarouselPermissionActivity.openMainScreen(this.activity);
   }
}
