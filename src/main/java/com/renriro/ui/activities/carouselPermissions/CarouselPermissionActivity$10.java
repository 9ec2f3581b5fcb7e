package com.renriro.ui.activities.carouselPermissions;

final class CarouselPermissionActivity$10 implements Runnable {
   final CarouselPermissionActivity activity;

   CarouselPermissionActivity$10(CarouselPermissionActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // Runs whatever action is stored in the activity's pendingAction.
      this.activity.pendingAction.execute();
   }
}
