/*
 * Spinner adapter over two parallel string lists: labels give the shown text and the row count,
 * items give the value getItem returns for that position. The closed view and the drop-down share
 * one layout and only set the text of tvTitleSpinner, with no color or size override.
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

public final class SimpleSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
    Context context;
    List<String> items = null;
    List<String> labels = null;
    private int itemLayout;

    public SimpleSpinnerAdapter(Context context) {
        this.itemLayout = R.layout.spinner_item_w_desc;
        this.context = context;
    }

    public int getCount() {
        // Throws if setLabels has not been called, since labels starts as null.
        return this.labels.size();
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            // Inflated without a parent; a recycled view is just relabeled.
            convertView = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(this.itemLayout, null);
        }

        TextView tv = convertView.findViewById(R.id.tvTitleSpinner);
        if(tv != null && this.labels != null) {
            tv.setText(this.labels.get(position));
        }

        return convertView;
    }

    public Object getItem(int position) {
        return this.items.get(position);
    }

    public long getItemId(int position) {
        // All rows report id 0, so callers identify the selection by position.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(this.itemLayout, null);
        }

        TextView tv = convertView.findViewById(R.id.tvTitleSpinner);
        if(tv != null && this.labels != null) {
            tv.setText(this.labels.get(position));
        }

        return convertView;
    }

    /**
     * Keeps the caller's list reference and triggers no refresh.
     */
    public void setItems(List<String> item) {
        this.items = item;
    }

    public void setLabels(List<String> label) {
        this.labels = label;
    }
}
