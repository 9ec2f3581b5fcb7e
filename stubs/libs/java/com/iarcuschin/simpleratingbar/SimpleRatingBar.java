/*
 * Small working replacement of the SimpleRatingBar library for this app, written from the app's
 * callers: only the members the app calls, plus what they need to work.
 */
package com.iarcuschin.simpleratingbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of stars showing a rating from 0 to the number of stars; partly filled stars show
 * fractions. The user sets the rating by touching or dragging over the stars unless the bar is an
 * indicator or disabled. Settings may come from these layout attributes (by name, any
 * namespace): srb_numberOfStars, srb_rating, srb_stepSize, srb_isIndicator, srb_starSize,
 * srb_starsSeparation, srb_starBorderWidth, srb_fillColor, srb_borderColor,
 * srb_starBackgroundColor.
 */
public class SimpleRatingBar extends View {

    /** Told when the rating changes; fromUser is true when a touch changed it. */
    public interface OnRatingBarChangeListener {
        void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser);
    }

    private int numberOfStars = 5;
    private float rating = 0f;
    private float stepSize = 0.1f;
    private boolean isIndicator = false;
    private float starSize = 0f; // 0: fit the view
    private float starsSeparation;
    private float borderWidth;
    private int fillColor = Color.rgb(255, 193, 7);
    private int borderColor = Color.rgb(255, 160, 0);
    private int starBackgroundColor = Color.TRANSPARENT;

    private OnRatingBarChangeListener listener;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path starPath = new Path();

    public SimpleRatingBar(Context context) {
        this(context, null);
    }

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        starsSeparation = dp(4f);
        borderWidth = dp(1.5f);
        if (attrs != null) {
            readAttributes(attrs);
        }
        fillPaint.setStyle(Paint.Style.FILL);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);
        setClickable(true);
    }

    // ---------------------------------------------------------------- API used by the app

    public void setOnRatingBarChangeListener(OnRatingBarChangeListener listener) {
        this.listener = listener;
    }

    public float getRating() {
        return rating;
    }

    /** Sets the rating (kept between 0 and the number of stars) and tells the listener. */
    public void setRating(float rating) {
        applyRating(rating, false);
    }

    // ---------------------------------------------------------------- internals

    private void applyRating(float value, boolean fromUser) {
        if (Float.isNaN(value)) {
            value = 0f;
        }
        rating = Math.max(0f, Math.min(numberOfStars, value));
        invalidate();
        if (listener != null) {
            listener.onRatingChanged(this, rating, fromUser);
        }
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float currentStarSize() {
        if (starSize > 0f) {
            return starSize;
        }
        float availableWidth = getWidth() - getPaddingLeft() - getPaddingRight() - (numberOfStars - 1) * starsSeparation;
        float availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.max(0f, Math.min(availableWidth / numberOfStars, availableHeight));
    }

    private float starsLeft(float size) {
        float total = numberOfStars * size + (numberOfStars - 1) * starsSeparation;
        float free = getWidth() - getPaddingLeft() - getPaddingRight() - total;
        return getPaddingLeft() + Math.max(0f, free / 2f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float size = starSize > 0f ? starSize : dp(30f);
        int wantedWidth = Math.round(numberOfStars * size + (numberOfStars - 1) * starsSeparation)
                + getPaddingLeft() + getPaddingRight();
        int wantedHeight = Math.round(size) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec), resolveSize(wantedHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = currentStarSize();
        if (size <= 0f) {
            return;
        }
        float left = starsLeft(size);
        float top = getPaddingTop() + Math.max(0f, (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f);
        float stroke = Math.min(borderWidth, size / 6f);
        borderPaint.setStrokeWidth(stroke);
        borderPaint.setColor(borderColor);
        for (int i = 0; i < numberOfStars; i++) {
            float x = left + i * (size + starsSeparation);
            buildStar(x + stroke / 2f, top + stroke / 2f, size - stroke);
            if (Color.alpha(starBackgroundColor) != 0) {
                fillPaint.setColor(starBackgroundColor);
                canvas.drawPath(starPath, fillPaint);
            }
            float fraction = Math.max(0f, Math.min(1f, rating - i));
            if (fraction > 0f) {
                int saveId = canvas.save();
                canvas.clipRect(x, top, x + size * fraction, top + size);
                fillPaint.setColor(fillColor);
                canvas.drawPath(starPath, fillPaint);
                canvas.restoreToCount(saveId);
            }
            canvas.drawPath(starPath, borderPaint);
        }
    }

    /** A five-pointed star inside the square (x, y, size). */
    private void buildStar(float x, float y, float size) {
        starPath.reset();
        float cx = x + size / 2f;
        float outer = size / 2f;
        float inner = outer * 0.382f;
        // the star's top point is at the top of the square; centre it vertically in its height
        double tallest = outer * (1 + Math.cos(Math.toRadians(36)));
        float cy = (float) (y + outer + (size - tallest) / 2f);
        for (int k = 0; k < 10; k++) {
            double angle = Math.toRadians(-90 + k * 36);
            float r = (k % 2 == 0) ? outer : inner;
            float px = (float) (cx + r * Math.cos(angle));
            float py = (float) (cy + r * Math.sin(angle));
            if (k == 0) {
                starPath.moveTo(px, py);
            } else {
                starPath.lineTo(px, py);
            }
        }
        starPath.close();
    }

    /** The rating under this x position, rounded up to the step size. */
    private float ratingAt(float x) {
        float size = currentStarSize();
        if (size <= 0f) {
            return rating;
        }
        float left = starsLeft(size);
        float raw = 0f;
        for (int i = 0; i < numberOfStars; i++) {
            float starLeft = left + i * (size + starsSeparation);
            if (x < starLeft) {
                break;
            }
            raw = i + Math.min(1f, (x - starLeft) / size);
        }
        if (stepSize > 0f) {
            raw = (float) (Math.ceil(raw / stepSize - 1e-4) * stepSize);
        }
        return Math.max(0f, Math.min(numberOfStars, raw));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isIndicator || !isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                rating = ratingAt(event.getX());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                performClick();
                applyRating(ratingAt(event.getX()), true);
                return true;
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("super", super.onSaveInstanceState());
        state.putFloat("rating", rating);
        return state;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            rating = bundle.getFloat("rating", rating);
            super.onRestoreInstanceState(bundle.getParcelable("super"));
            invalidate();
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    // ---------------------------------------------------------------- layout attributes

    private void readAttributes(AttributeSet attrs) {
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            if (name == null || !name.startsWith("srb_")) {
                continue;
            }
            String value = attrs.getAttributeValue(i);
            int resId = attrs.getAttributeResourceValue(i, 0);
            try {
                switch (name) {
                    case "srb_numberOfStars":
                        numberOfStars = Math.max(1, resId != 0 ? getResources().getInteger(resId) : (int) Float.parseFloat(value));
                        break;
                    case "srb_rating":
                        rating = Float.parseFloat(value);
                        break;
                    case "srb_stepSize":
                        stepSize = Float.parseFloat(value);
                        break;
                    case "srb_isIndicator":
                        isIndicator = resId != 0 ? getResources().getBoolean(resId) : Boolean.parseBoolean(value);
                        break;
                    case "srb_starSize":
                    case "srb_maxStarSize":
                        starSize = dimension(value, resId);
                        break;
                    case "srb_starsSeparation":
                        starsSeparation = dimension(value, resId);
                        break;
                    case "srb_starBorderWidth":
                        borderWidth = dp(Float.parseFloat(value));
                        break;
                    case "srb_fillColor":
                        fillColor = color(value, resId);
                        break;
                    case "srb_borderColor":
                        borderColor = color(value, resId);
                        break;
                    case "srb_starBackgroundColor":
                        starBackgroundColor = color(value, resId);
                        break;
                    default:
                        break;
                }
            } catch (RuntimeException ignored) {
                // an unreadable value keeps the default
            }
        }
        rating = Math.max(0f, Math.min(numberOfStars, rating));
    }

    private int color(String value, int resId) {
        if (resId != 0) {
            return getResources().getColor(resId, getContext().getTheme());
        }
        return Color.parseColor(value);
    }

    private float dimension(String value, int resId) {
        if (resId != 0) {
            return getResources().getDimension(resId);
        }
        String v = value.trim();
        int end = 0;
        while (end < v.length() && (Character.isDigit(v.charAt(end)) || v.charAt(end) == '.' || v.charAt(end) == '-')) {
            end++;
        }
        float number = Float.parseFloat(v.substring(0, end));
        String unit = v.substring(end);
        int type;
        switch (unit) {
            case "px":
                type = TypedValue.COMPLEX_UNIT_PX;
                break;
            case "sp":
                type = TypedValue.COMPLEX_UNIT_SP;
                break;
            case "pt":
                type = TypedValue.COMPLEX_UNIT_PT;
                break;
            case "in":
                type = TypedValue.COMPLEX_UNIT_IN;
                break;
            case "mm":
                type = TypedValue.COMPLEX_UNIT_MM;
                break;
            default: // dp, dip
                type = TypedValue.COMPLEX_UNIT_DIP;
                break;
        }
        return TypedValue.applyDimension(type, number, getResources().getDisplayMetrics());
    }
}
