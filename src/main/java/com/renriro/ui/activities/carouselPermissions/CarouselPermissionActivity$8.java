package com.renriro.ui.activities.carouselPermissions;

import android.view.View;

final class CarouselPermissionActivity$8 implements View.OnClickListener {
   final CarouselPermissionActivity activity;

   CarouselPermissionActivity$8(CarouselPermissionActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      // Steps back one page. On page 0 this button is hidden by the page listener.
      this.activity.viewPager.setCurrentItem(this.activity.viewPager.getCurrentItem() - 1);
   }
}
