/*
 * Builds a labeled choice widget that maps each visible title to a Long value and inflates itself
 * into the given parent view. OptionsBuilder gathers the lists, the optional default and custom
 * entries, the styling and the listener. build() puts the default entry (value -1) in front and
 * the custom entry (value -2) at the end, then the private constructor wires a
 * ColoredSpinnerAdapter and adds the root layout to the parent. Selections reach the caller
 * through ValueListener, either from the spinner callback or from setSelectedValue. The widget
 * shows either the spinner or a read-only text of the chosen title, and choosing the custom entry
 * reveals a text input.
 */
package com.renriro.ui.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.renriro.adapters.ColoredSpinnerAdapter;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Value -1 marks the default entry, -2 marks the custom entry, and -3 is returned when no value
 * could be read.
 */
public final class OptionsSpinner {

    private Context context;
    private ViewGroup parent;
    private Spinner spinner;
    private EditText customInput;
    private TextView predefinedText;

    /**
     * These are parallel lists: the title at index i is shown for the value at index i, and
     * build() keeps their sizes equal.
     */
    private List<String> titles;
    private List<Long> values;
    /**
     * This holds the value given at build time or through setSelectedValue; the spinner's own
     * callback never updates it.
     */
    private Long selectedValue;
    private String defaultOption;
    private String customHint;

    private ColoredSpinnerAdapter adapter;

    private int itemTextColor;
    private int itemTextSize;

    private boolean showAsText;
    private boolean enableNotify;
    private String customOptionLabel;
    /**
     * This is true only while customEnabled is set and the spinner's current entry has value -2.
     */
    private boolean customSelected;
    private boolean customEnabled;
    /**
     * This is read only when enableNotify is false, to let the first selection callback pass
     * without notifying.
     */
    private boolean initialized;

    private AdapterView.OnItemSelectedListener itemSelectedListener;
    private ValueListener valueListener;

    private LinearLayout root;

    private OptionsSpinner(OptionsBuilder builder){
        this.customSelected = false;
        this.customEnabled = false;
        this.enableNotify = true;
        this.initialized = false;
        this.selectedValue = null;
        this.showAsText = false;
        this.defaultOption = "";
        this.customHint = "";
        this.customOptionLabel = "";
        this.itemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // The value -3 is reported when the position has no entry in the lists; the lookup
                // failure is only logged and the callback carries on with that value.
                Long value = -3L;
                String title;
                try {
                    value = values.get(position);
                    title = titles.get(position);
                } catch (Exception e) {
                    Logger.warning(context.getClass().getName(), "Error to select an item!");
                }

                // The free-text input is shown only while the custom entry is chosen; the
                // comparison with -2 unboxes the Long.
                if (customEnabled) {
                    if (value == -2) {
                        customSelected = true;
                        customInput.setVisibility(View.VISIBLE);
                    } else {
                        customSelected = false;
                        customInput.setVisibility(View.GONE);
                    }
                }

                if (valueListener != null) {
                    // With notification off, the first callback is swallowed and only later ones
                    // reach the listener; with it on, every callback does. For example, if the
                    // spinner reports preset position 2 once and the user then picks position 0,
                    // only the value at 0 is delivered.
                    if (!enableNotify) {
                        if (initialized) {
                            valueListener.onValueSelected(value);
                        }else{
                            initialized = true;
                        }
                    }else{
                        valueListener.onValueSelected(value);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };
        // Builder values replace the defaults set above, so enableNotify ends up false unless the
        // builder turned it on.
        this.context = builder.context;
        this.parent = builder.parent;
        this.titles = builder.options;
        this.values = builder.values;
        this.defaultOption = builder.defaultOption;
        this.customOptionLabel = builder.customOption;
        this.itemTextSize = builder.textSize;
        this.itemTextColor = builder.textColor;
        this.valueListener = builder.listener;
        this.customHint = builder.customHint;
        this.selectedValue = builder.selectedValue;
        this.showAsText = builder.showAsText;
        this.enableNotify = builder.enableNotify;

        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated against the parent for its layout params but not attached; it is
        // added at the end, once every child view is set up.
        this.root = (LinearLayout) inflater.inflate(R.layout.widget_options_spinner, this.parent, false);
        this.spinner = this.root.findViewById(R.id.spOptions);
        this.predefinedText = this.root.findViewById(R.id.tvPredefinedOption);
        this.customInput = this.root.findViewById(R.id.etCustomOption);
        if (!TextUtils.isEmpty(this.customHint)) {
            this.customInput.setHint(this.customHint);
        }
        // A non-empty custom label turns on the -2 handling in the selection callback.
        this.customEnabled = !TextUtils.isEmpty(this.customOptionLabel);

        this.adapter = new ColoredSpinnerAdapter(this.context);
        this.adapter.setLabels(this.titles);
        this.adapter.setItems(this.values);
        this.adapter.setTextColor(this.itemTextColor);
        this.adapter.setTextSize(this.itemTextSize);

        this.spinner.setAdapter(this.adapter);

        // A preset value that is not in the list leaves the spinner on its first entry, which is
        // the default entry when one was configured.
        if(this.selectedValue != null){
            int position = this.indexOfValue(this.selectedValue);
            if (position >= 0) {
                this.spinner.setSelection(position);
            }
        }

        this.spinner.setOnItemSelectedListener(this.itemSelectedListener);
        // In text mode the title of selectedValue is shown; with no preset or an unknown value,
        // indexOfValue returns -1 and no text is set.
        if(!this.showAsText){
            this.predefinedText.setVisibility(View.GONE);
            this.spinner.setVisibility(View.VISIBLE);
        }else{
            this.spinner.setVisibility(View.GONE);
            this.predefinedText.setVisibility(View.VISIBLE);

            int position = this.indexOfValue(this.selectedValue);
            if (position >= 0) {
                this.predefinedText.setText(this.titles.get(position));
            }
        }

        this.parent.addView(this.root);
    }

    private void updateVisibility(){
        if(!this.showAsText){
            this.predefinedText.setVisibility(View.GONE);
            this.spinner.setVisibility(View.VISIBLE);
        }else{
            this.spinner.setVisibility(View.GONE);
            this.predefinedText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passing null keeps the stored value and only reapplies the spinner or text visibility.
     */
    public void reset(){
        this.setSelectedValue(null);
    }

    /**
     * A known value is stored, shown as text and sent to the listener regardless of enableNotify,
     * but the spinner is not moved; use selectValue for that. An unknown value is stored without a
     * text change or notification.
     */
    public void setSelectedValue(Long value){
        if(value != null){
            this.selectedValue = value;
            int position = this.indexOfValue(this.selectedValue);
            if (position >= 0) {
                String title = this.titles.get(position);
                this.predefinedText.setText(title);

                if(this.valueListener != null){
                    this.valueListener.onValueSelected(value);
                }
            }
        }

        this.updateVisibility();
    }

    public boolean isCustomSelected() {
        return customSelected;
    }

    /**
     * This moves the spinner, so any notification comes through the selection callback and follows
     * enableNotify; values not in the list are ignored.
     */
    public void selectValue(Long value) {
        int position = this.indexOfValue(value);
        if (position >= 0) {
            this.spinner.setSelection(position);
        }
    }

    /**
     * In text mode with a stored value, the answer comes from selectedValue; otherwise the spinner
     * position is looked up in values. An empty spinner reports position -1, values.get(-1)
     * throws, and -3 is returned.
     */
    public Long getSelectedValue() {
        Long value = this.selectedValue != null ? this.selectedValue : -3L;
        if(this.selectedValue != null && this.showAsText){
            return value;
        }

        int position = spinner.getSelectedItemPosition();
        try {
            value = values.get(position);
        } catch (Exception e) {
            value = -3L;
            Logger.warning(getClass().getName(), "Error to get position o getSelectedOptionValue();");
            Logger.exception(e);
        }

        return value;
    }

    /**
     * This returns an empty string when there is no text, and returns the text even when the
     * custom entry is not chosen, so check isCustomSelected first.
     */
    public String getCustomText(){
        if(this.customInput != null && this.customInput.getText() != null){
            return this.customInput.getText().toString();
        }
        return "";
    }

    /**
     * ArrayList.indexOf compares with equals, so a boxed Long matches by numeric value; -1 means
     * absent, including for null.
     */
    private int indexOfValue(Long value){
        int position = -1;
        try {
            position = values.indexOf(value);
        } catch (Exception e) {
            Logger.warning(getClass().getName(), "Error to get position from title!");
        }
        return position;
    }

    /**
     * The listener receives the Long mapped to the chosen title, which can also be -1 for the
     * default entry, -2 for the custom entry or -3 for a failed lookup.
     */
    public interface ValueListener{
        void onValueSelected(Long itemValue);
    }

    /**
     * This collects the settings for one widget; build() checks them, constructs the widget and so
     * adds it to the parent.
     */
    public static final class OptionsBuilder{
        private Context context;
        private ViewGroup parent;
        private List<String> options;
        private List<Long> values;
        private ValueListener listener;
        private Long selectedValue = null;
        private boolean showAsText = false;
        /**
         * Notification is off by default, so the first spinner callback is not forwarded unless
         * enableNotify(true) is called.
         */
        private boolean enableNotify = false;
        private String defaultOption = "";
        private String customOption = "";
        private String customHint = "";
        private int textSize;
        private int textColor;

        public OptionsBuilder(Context context, ViewGroup parent){
            this.context = context;
            this.parent = parent;
        }

        public OptionsBuilder setOptions(List<String> options){
            this.options = options;
            return this;
        }

        public OptionsBuilder setValues(List<Long> values){
            this.values = values;
            return this;
        }

        public OptionsBuilder setShowAsText(boolean showAsText){
            this.showAsText = showAsText;
            return this;
        }

        public OptionsBuilder enableNotify(boolean notifyValue){
            this.enableNotify = notifyValue;
            return this;
        }

        public OptionsBuilder setDefaultOption(String title){
            this.defaultOption = title;
            return this;
        }

        public OptionsBuilder setCustomOption(String title){
            this.customOption = title;
            return this;
        }

        public OptionsBuilder setCustomHint(String customHint){
            this.customHint = customHint;
            return this;
        }

        public OptionsBuilder setTextSize(int textSize){
            this.textSize = textSize;
            return this;
        }

        public OptionsBuilder setTextColor(int textColor){
            this.textColor = textColor;
            return this;
        }

        public OptionsBuilder setListener(ValueListener listener){
            this.listener = listener;
            return this;
        }

        public OptionsSpinner build(){
            if(this.context == null){
                throw new IllegalArgumentException("Context cannot be null!");
            }
            if(this.parent == null){
                throw new IllegalArgumentException("ViewParent cannot be null!");
            }

            // Missing lists become empty ones so the size check and the insertions below can run.
            if(this.options == null) this.options = new ArrayList<>();
            if(this.values == null) this.values = new ArrayList<>();

            // The caller's lists are changed in place. For example, options [A, B], values [10,
            // 20], default Pick and custom Other become [Pick, A, B, Other] and [-1, 10, 20, -2].
            if(!TextUtils.isEmpty(this.defaultOption)){
                this.options.add(0, this.defaultOption);
                this.values.add(0, -1L);
            }
            // Sizes are compared after the default entry has been added to both lists, so a
            // mismatch in the caller's lists still fails.
            int bSize = this.options.size();
            int vSize = this.values.size();
            int diff = bSize - vSize;
            if(diff > 0 || diff < 0){
                throw new IllegalArgumentException("The options and values required same size!");
            }

            // bSize equals the current list size, so the custom entry lands at the end of both
            // lists.
            if(!TextUtils.isEmpty(this.customOption)){
                this.options.add(bSize, this.customOption);
                this.values.add(bSize, -2L);
            }

            return new OptionsSpinner(this);
        }
    }
}
