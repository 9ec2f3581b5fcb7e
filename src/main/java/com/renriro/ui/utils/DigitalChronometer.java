/*
 * Chronometer that can continue from time already counted. offsetMillis holds that elapsed time,
 * start() moves the base back by it, and stop() saves the elapsed time again.
 */
package com.renriro.ui.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Chronometer;

public class DigitalChronometer extends Chronometer {
    public int offsetMillis;
    public boolean running = false;

    public DigitalChronometer(Context context) {
        super(context);
    }

    public DigitalChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DigitalChronometer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public DigitalChronometer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Replaces the offset rather than adding to it: 90 seconds gives an offset of 90000 ms and
     * moves the base back by 90000 ms. The int millisecond value limits offsets to about 24.8
     * days.
     */
    public final void addOffsetSeconds(int offsetSeconds) {
        long baseTime = getBase() - (offsetSeconds * 1000);
        setBase(baseTime);
        offsetMillis = offsetSeconds * 1000;
    }

    @Override
    public void start() {
        super.start();
        setBase(SystemClock.elapsedRealtime() - offsetMillis);
        running = true;
    }

    @Override
    public void stop() {
        super.stop();
        // Only a running chronometer records its elapsed time, so a second stop() keeps the saved
        // offset.
        if (running) {
            offsetMillis = (int)(SystemClock.elapsedRealtime() - getBase());
        }
        running = false;
    }
}
