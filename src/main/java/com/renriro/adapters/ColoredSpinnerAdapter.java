/*
 * Backs a spinner with two parallel lists: labels supply the shown text and the row count, and
 * items supply the object getItem returns for the same position. The closed view and the drop-down
 * each inflate their own layout, write the label into tvTitleSpinner, then apply the optional
 * color and size overrides. getCount reads labels directly, so setLabels must run before the
 * spinner asks for rows, and items needs at least as many entries as labels for getItem to resolve
 * every row.
 */
package com.renriro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.zlifecare.R;

import java.util.List;

public final class ColoredSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
    Context context;
    List<?> items = null;
    List<String> labels = null;
    private int dropDownLayout;
    private int itemLayout;
    /**
     * Null keeps the layout's own text color; otherwise this color int is applied to every row in
     * both views.
     */
    private Integer textColor;
    /**
     * Null keeps the layout's size; otherwise the value is taken in sp, because both views pass
     * unit 2 (TypedValue.COMPLEX_UNIT_SP) to setTextSize.
     */
    private Integer textSize;

    public ColoredSpinnerAdapter(Context context) {
        this.textColor = null;
        this.textSize = null;
        this.itemLayout = R.layout.spinner_item_w_desc;
        this.dropDownLayout = R.layout.spinner_item_w_maxwidth_desc;
        this.context = context;
    }

    public int getCount() {
        return this.labels.size();
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            // Inflated without a parent, so the layout root's params are not applied; a recycled
            // view skips inflation and is only relabeled and restyled.
            convertView = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(this.dropDownLayout, null);
        }

        TextView titleView = convertView.findViewById(R.id.tvTitleSpinner);
        if(titleView != null && this.labels != null) {
            titleView.setText(this.labels.get(position));
        }

        if(this.textColor != null) {
            titleView.setTextColor(this.textColor.intValue());
        }

        if(this.textSize != null) {
            titleView.setTextSize(2, ((float)this.textSize.intValue()));
        }

        return convertView;
    }

    public Object getItem(int position) {
        return this.items.get(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0, so the selection has to be tracked by position.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(this.itemLayout, null);
        }

        TextView titleView = convertView.findViewById(R.id.tvTitleSpinner);
        if(titleView != null && this.labels != null) {
            titleView.setText(this.labels.get(position));
        }

        if(this.textColor != null) {
            titleView.setTextColor(this.textColor.intValue());
        }

        if(this.textSize != null) {
            titleView.setTextSize(2, ((float)this.textSize.intValue()));
        }

        return convertView;
    }

    /**
     * Stores the caller's list reference itself and does not call notifyDataSetChanged, so the
     * caller must refresh the spinner after a change.
     */
    public void setItems(List<?> item) {
        this.items = item;
    }

    public void setLabels(List<String> label) {
        this.labels = label;
    }

    public void setTextColor(Integer color) {
        this.textColor = color;
    }

    public void setTextSize(Integer size) {
        this.textSize = size;
    }
}
