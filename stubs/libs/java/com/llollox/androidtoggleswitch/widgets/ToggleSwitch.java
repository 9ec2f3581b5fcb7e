/*
 * Small working replacement of the AndroidToggleSwitch library for this app, written from the
 * app's callers: only the members the app calls, plus what they need to work.
 */
package com.llollox.androidtoggleswitch.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A row of toggle buttons of which at most one is checked; a tap checks the tapped button and
 * tells the listener. The labels come from the layout attributes textToggleLeft,
 * textToggleCenter and textToggleRight, or entries (a string-array resource), or from
 * {@link #setEntries}. Colours may come from the attributes checkedBackgroundColor,
 * uncheckedBackgroundColor, checkedTextColor and uncheckedTextColor, and the width of each
 * button from toggleWidth. Attributes are read by name, in any namespace.
 */
public class ToggleSwitch extends LinearLayout {

    /** Told the position the user checked. */
    public interface OnChangeListener {
        void onToggleSwitchChanged(int position);
    }

    private final List<String> entries = new ArrayList<>();
    private final List<TextView> buttons = new ArrayList<>();
    private int checkedPosition = -1;
    private OnChangeListener onChangeListener;

    private int checkedBackgroundColor = Color.rgb(0, 150, 136);
    private int uncheckedBackgroundColor = Color.rgb(224, 224, 224);
    private int checkedTextColor = Color.WHITE;
    private int uncheckedTextColor = Color.rgb(66, 66, 66);
    private int toggleWidth = 0; // 0: wrap the label
    private float textSizeSp = 14f;

    public ToggleSwitch(Context context) {
        this(context, null);
    }

    public ToggleSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToggleSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        if (attrs != null) {
            readAttributes(attrs);
        }
        rebuildButtons();
    }

    // ---------------------------------------------------------------- API used by the app

    /** Checks the button at this position (a position with no button unchecks all). */
    public void setCheckedPosition(int position) {
        checkedPosition = (position >= 0 && position < entries.size()) ? position : -1;
        refreshColors();
    }

    /** The checked position, or null when no button is checked. */
    public Integer getCheckedPosition() {
        return checkedPosition >= 0 ? checkedPosition : null;
    }

    public void setOnChangeListener(OnChangeListener listener) {
        onChangeListener = listener;
    }

    /** Replaces the labels; the checked position is kept when it still exists. */
    public void setEntries(List<String> labels) {
        entries.clear();
        if (labels != null) {
            entries.addAll(labels);
        }
        if (checkedPosition >= entries.size()) {
            checkedPosition = -1;
        }
        rebuildButtons();
    }

    public void setEntries(String... labels) {
        setEntries(labels == null ? null : Arrays.asList(labels));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (buttons == null) {
            return; // called while the view is being constructed
        }
        for (TextView button : buttons) {
            button.setEnabled(enabled);
        }
        // a disabled switch is shown faded; callers may set another alpha afterwards
        setAlpha(enabled ? 1f : 0.5f);
    }

    // ---------------------------------------------------------------- internals

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private void rebuildButtons() {
        removeAllViews();
        buttons.clear();
        int padH = Math.round(dp(16f));
        int padV = Math.round(dp(8f));
        for (int i = 0; i < entries.size(); i++) {
            final int position = i;
            TextView button = new TextView(getContext());
            button.setText(entries.get(i));
            button.setGravity(Gravity.CENTER);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
            button.setPadding(padH, padV, padH, padV);
            button.setClickable(true);
            button.setFocusable(true);
            button.setEnabled(isEnabled());
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!ToggleSwitch.this.isEnabled()) {
                        return;
                    }
                    checkedPosition = position;
                    refreshColors();
                    if (onChangeListener != null) {
                        onChangeListener.onToggleSwitchChanged(position);
                    }
                }
            });
            LayoutParams params = toggleWidth > 0
                    ? new LayoutParams(toggleWidth, LayoutParams.MATCH_PARENT)
                    : new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            if (i > 0) {
                params.leftMargin = Math.round(dp(1f));
            }
            addView(button, params);
            buttons.add(button);
        }
        refreshColors();
    }

    private void refreshColors() {
        float radius = dp(4f);
        int last = buttons.size() - 1;
        for (int i = 0; i < buttons.size(); i++) {
            boolean checked = i == checkedPosition;
            GradientDrawable background = new GradientDrawable();
            background.setColor(checked ? checkedBackgroundColor : uncheckedBackgroundColor);
            float l = i == 0 ? radius : 0f;
            float r = i == last ? radius : 0f;
            background.setCornerRadii(new float[] {l, l, r, r, r, r, l, l});
            TextView button = buttons.get(i);
            button.setBackground(background);
            button.setTextColor(checked ? checkedTextColor : uncheckedTextColor);
            button.setSelected(checked);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("super", super.onSaveInstanceState());
        state.putInt("checkedPosition", checkedPosition);
        return state;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(bundle.getParcelable("super"));
            setCheckedPosition(bundle.getInt("checkedPosition", -1));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    // ---------------------------------------------------------------- layout attributes

    private void readAttributes(AttributeSet attrs) {
        String left = null;
        String center = null;
        String right = null;
        List<String> arrayEntries = null;
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            String value = attrs.getAttributeValue(i);
            int resId = attrs.getAttributeResourceValue(i, 0);
            if (name == null) {
                continue;
            }
            try {
                switch (name) {
                    case "textToggleLeft":
                        left = text(value, resId);
                        break;
                    case "textToggleCenter":
                        center = text(value, resId);
                        break;
                    case "textToggleRight":
                        right = text(value, resId);
                        break;
                    case "entries":
                        if (resId != 0) {
                            arrayEntries = Arrays.asList(getResources().getStringArray(resId));
                        }
                        break;
                    case "checkedBackgroundColor":
                        checkedBackgroundColor = color(value, resId);
                        break;
                    case "uncheckedBackgroundColor":
                        uncheckedBackgroundColor = color(value, resId);
                        break;
                    case "checkedTextColor":
                        checkedTextColor = color(value, resId);
                        break;
                    case "uncheckedTextColor":
                        uncheckedTextColor = color(value, resId);
                        break;
                    case "toggleWidth":
                        toggleWidth = Math.round(dimension(value, resId));
                        break;
                    default:
                        break;
                }
            } catch (RuntimeException ignored) {
                // an unreadable value keeps the default
            }
        }
        entries.clear();
        if (arrayEntries != null) {
            entries.addAll(arrayEntries);
        } else {
            for (String label : new String[] {left, center, right}) {
                if (label != null) {
                    entries.add(label);
                }
            }
        }
    }

    private String text(String value, int resId) {
        return resId != 0 ? getResources().getString(resId) : value;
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
        int type = "px".equals(unit) ? TypedValue.COMPLEX_UNIT_PX
                : "sp".equals(unit) ? TypedValue.COMPLEX_UNIT_SP
                : TypedValue.COMPLEX_UNIT_DIP;
        return TypedValue.applyDimension(type, number, getResources().getDisplayMetrics());
    }
}
