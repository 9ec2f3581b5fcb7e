package com.renriro.ui.activities.carouselPermissions;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

final class CarouselPermissionActivity$1 implements ViewPager.OnPageChangeListener {
   final CarouselPermissionActivity activity;

   CarouselPermissionActivity$1(CarouselPermissionActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onPageScrollStateChanged(int state) {
   }

   @Override
   public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
   }

   @Override
   public final void onPageSelected(int position) {
      // Both buttons are made visible first, so leaving an edge page shows them again.
      CarouselPermissionActivity.showPageNumber(this.activity, position);
      this.activity.previousButton.setVisibility(View.VISIBLE);
      this.activity.nextButton.setVisibility(View.VISIBLE);
      // Previous is hidden on page 0 and next is hidden from position 5 on. With pages 0 to 5,
      // only the last page hides next.
      if(position <= 0) {
         this.activity.previousButton.setVisibility(View.GONE);
      }

      if(position >= 5) {
         this.activity.nextButton.setVisibility(View.GONE);
      }

      CarouselPermissionActivity.setCurrentPage(this.activity, position);
   }
}
