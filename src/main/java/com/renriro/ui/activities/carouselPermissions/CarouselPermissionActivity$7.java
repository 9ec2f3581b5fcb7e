package com.renriro.ui.activities.carouselPermissions;

import android.view.View;

final class CarouselPermissionActivity$7 implements View.OnClickListener {
   final CarouselPermissionActivity activity;

   CarouselPermissionActivity$7(CarouselPermissionActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      // Advances one page. ViewPager clamps an index past the last page.
      this.activity.viewPager.setCurrentItem(this.activity.viewPager.getCurrentItem() + 1);
   }
}
