package com.renriro.ui.activities.carouselPermissions;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brarinix.zoemob.api.permission.PermissionUtils;
import com.renriro.app.ZmActivity;
import com.renriro.ui.activities.MainActivity;
import com.zlifecare.R;

/**
 * Walks a new user through the permissions the app needs, one page each: location, the GPS
 * switch, camera, storage and microphone. At the end the main screen opens with the extras this
 * activity was given.
 */
public final class CarouselPermissionActivity extends ZmActivity {

    private static final int[] PAGES = {
            R.layout.carousel_permission_intro,
            R.layout.carousel_permission_location,
            R.layout.carousel_permission_gps,
            R.layout.carousel_permission_camera,
            R.layout.carousel_permission_storage,
            R.layout.carousel_permission_audio
    };

    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Something to run once the user has answered a page.
     */
    interface PendingAction {
        void execute();
    }

    ViewPager viewPager;
    View previousButton;
    View nextButton;
    PendingAction pendingAction;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView pageIndicator;
    private int currentPage = 0;
    private boolean gpsSettingsOpened = false;
    private boolean asking = false;

    /**
     * True while a permission the carousel asks for is not granted.
     */
    public static boolean shouldShowCarousel(final Context context) {
        return !PermissionUtils.hasAllPermissions(context, PERMISSIONS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.carousel_permission_activity);
        viewPager = findViewById(R.id.vpCarousel);
        previousButton = findViewById(R.id.btnPrevious);
        nextButton = findViewById(R.id.btnNext);
        pageIndicator = findViewById(R.id.tvPageIndicator);

        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, Bundle savedInstanceState) {
                bindAskButton(f.getArguments().getInt("layoutid"), v.findViewById(R.id.btnAskPermission));
            }
        }, false);

        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return CarouselPermissionFragment.newInstance(PAGES[position]);
            }

            @Override
            public int getCount() {
                return PAGES.length;
            }
        });
        viewPager.addOnPageChangeListener(new PageChangeListener(this));
        nextButton.setOnClickListener(new NextButtonListener(this));
        previousButton.setOnClickListener(new PreviousButtonListener(this));
        pendingAction = new PendingAction() {
            @Override
            public void execute() {
                viewPager.setCurrentItem(currentPage + 1);
            }
        };
        showPageNumber(this, 0);
        previousButton.setVisibility(View.GONE);
    }

    private void bindAskButton(final int layout, final View button) {
        if (button == null) {
            return;
        }
        if (layout == R.layout.carousel_permission_location) {
            button.setOnClickListener(new LocationButtonListener(this));
        } else if (layout == R.layout.carousel_permission_gps) {
            button.setOnClickListener(new GpsButtonListener(this));
        } else if (layout == R.layout.carousel_permission_camera) {
            button.setOnClickListener(new CameraButtonListener(this));
        } else if (layout == R.layout.carousel_permission_storage) {
            button.setOnClickListener(new StorageButtonListener(this));
        } else if (layout == R.layout.carousel_permission_audio) {
            button.setOnClickListener(new AudioButtonListener(this));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the system location settings: that page is answered.
        if (gpsSettingsOpened) {
            gpsSettingsOpened = false;
            answered();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (asking) {
            asking = false;
            answered();
        }
    }

    /**
     * Moves on after the user answered a page; the last page ends the carousel.
     */
    private void answered() {
        handler.post(currentPage >= PAGES.length - 1 ? new EndCarouselTask(this) : new PendingActionTask(this));
    }

    /**
     * Shows which page of how many is on screen.
     */
    static void showPageNumber(final CarouselPermissionActivity activity, final int position) {
        activity.pageIndicator.setText((position + 1) + " / " + PAGES.length);
    }

    /**
     * Remembers the page on screen.
     */
    static void setCurrentPage(final CarouselPermissionActivity activity, final int position) {
        activity.currentPage = position;
    }

    /**
     * The location permissions were asked; its answer moves the carousel on.
     */
    static void setAskingLocation(final CarouselPermissionActivity activity, final boolean asked) {
        activity.asking = asked;
    }

    /**
     * The system location settings were opened.
     */
    static void setGpsSettingsOpened(final CarouselPermissionActivity activity, final boolean opened) {
        activity.gpsSettingsOpened = opened;
    }

    /**
     * The camera permission was asked; its answer moves the carousel on.
     */
    static void setAskingCamera(final CarouselPermissionActivity activity, final boolean asked) {
        activity.asking = asked;
    }

    /**
     * The storage permission was asked; its answer moves the carousel on.
     */
    static void setAskingStorage(final CarouselPermissionActivity activity, final boolean asked) {
        activity.asking = asked;
    }

    /**
     * The microphone permission was asked; its answer moves the carousel on.
     */
    static void setAskingAudio(final CarouselPermissionActivity activity, final boolean asked) {
        activity.asking = asked;
    }

    /**
     * Ends the carousel on the main screen, handing on the extras it was given.
     */
    static void openMainScreen(final CarouselPermissionActivity activity) {
        final Intent main = new Intent(activity, MainActivity.class);
        if (activity.getIntent().getExtras() != null) {
            main.putExtras(activity.getIntent().getExtras());
        }
        activity.startActivity(main);
        activity.finish();
    }

    static final class PageChangeListener implements ViewPager.OnPageChangeListener {
        final CarouselPermissionActivity activity;

        PageChangeListener(CarouselPermissionActivity activity) {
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

    static final class NextButtonListener implements View.OnClickListener {
        final CarouselPermissionActivity activity;

        NextButtonListener(CarouselPermissionActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onClick(View view) {
            // Advances one page. ViewPager clamps an index past the last page.
            this.activity.viewPager.setCurrentItem(this.activity.viewPager.getCurrentItem() + 1);
        }
    }

    static final class PreviousButtonListener implements View.OnClickListener {
        final CarouselPermissionActivity activity;

        PreviousButtonListener(CarouselPermissionActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onClick(View view) {
            // Steps back one page. On page 0 this button is hidden by the page listener.
            this.activity.viewPager.setCurrentItem(this.activity.viewPager.getCurrentItem() - 1);
        }
    }

    static final class LocationButtonListener implements View.OnClickListener {
        final CarouselPermissionActivity activity;

        LocationButtonListener(CarouselPermissionActivity activity) {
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

    static final class GpsButtonListener implements View.OnClickListener {
        final CarouselPermissionActivity activity;

        GpsButtonListener(CarouselPermissionActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onClick(View view) {
            CarouselPermissionActivity.setGpsSettingsOpened(this.activity, true);
            // Opens the system location settings screen instead of asking for a runtime permission.
            this.activity.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
        }
    }

    static final class CameraButtonListener implements View.OnClickListener {
        final CarouselPermissionActivity activity;

        CameraButtonListener(CarouselPermissionActivity activity) {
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

    static final class StorageButtonListener implements View.OnClickListener {
        final CarouselPermissionActivity activity;

        StorageButtonListener(CarouselPermissionActivity activity) {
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

    static final class AudioButtonListener implements View.OnClickListener {
        final CarouselPermissionActivity activity;

        AudioButtonListener(CarouselPermissionActivity activity) {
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

    static final class EndCarouselTask implements Runnable {
        final CarouselPermissionActivity activity;

        EndCarouselTask(CarouselPermissionActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Defers the activity's openMainScreen call until this runnable is run.
            CarouselPermissionActivity.openMainScreen(this.activity);
        }
    }

    static final class PendingActionTask implements Runnable {
        final CarouselPermissionActivity activity;

        PendingActionTask(CarouselPermissionActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Runs whatever action is stored in the activity's pendingAction.
            this.activity.pendingAction.execute();
        }
    }
}
