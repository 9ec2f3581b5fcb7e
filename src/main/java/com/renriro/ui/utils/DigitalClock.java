package com.renriro.ui.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view that shows the current time of day with seconds, following the device's 12- or
 * 24-hour setting. It ticks once a second, on the second, while it is attached to a window.
 */
public class DigitalClock extends AppCompatTextView {

    private static final String FORMAT_24 = "HH:mm:ss";
    private static final String FORMAT_12 = "h:mm:ss aa";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ticking = false;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (!ticking) {
                return;
            }
            updateTime();
            // The next tick lands on the start of the next second of the clock.
            handler.postDelayed(ticker, 1000 - System.currentTimeMillis() % 1000);
        }
    };

    public DigitalClock(Context context) {
        super(context);
    }

    public DigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DigitalClock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ticking = true;
        ticker.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ticking = false;
        handler.removeCallbacks(ticker);
    }

    private void updateTime() {
        final String pattern = DateFormat.is24HourFormat(getContext()) ? FORMAT_24 : FORMAT_12;
        setText(DateFormat.format(pattern, System.currentTimeMillis()));
    }
}
