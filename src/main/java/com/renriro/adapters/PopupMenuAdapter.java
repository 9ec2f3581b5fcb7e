/*
 * Lists popup menu actions from a map of action code to value, one row per entry with an icon and
 * label chosen by the code. Row order follows a key array copied once from the map in the
 * constructor, while getCount reads the live map size, so rows line up only while the map stays
 * unchanged. Each row's label is tagged with a MenuItem2 holding its action and value, so a click
 * on the row can recover both.
 */
package com.renriro.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.zlifecare.R;

import java.util.HashMap;

/**
 * Adapter used by context menu.
 */
public final class PopupMenuAdapter extends BaseAdapter {

    private Context context;

    private Drawable exportIcon;

    private Drawable rescheduleIcon;

    private Drawable cancelIcon;

    private Drawable profileIcon;

    private HashMap<Integer, Long> itemMap;

    private Integer[] keys;


    public PopupMenuAdapter(Context context, HashMap<Integer, Long> itemMap) {
        this.context = context;
        this.itemMap = itemMap;

        // A null map leaves an empty key array, matching the zero count reported by getCount.
        this.keys = new Integer[0];
        if (this.itemMap != null) {
            // Keys come in HashMap iteration order, not insertion order.
            this.keys = itemMap.keySet().toArray(new Integer[itemMap.size()]);
        }

        cancelIcon = new com.mikepenz.iconics.IconicsDrawable(context)
            .icon(GoogleMaterial.Icon.gmd_clear).colorRes(R.color.icon_card_secondary).sizeDp(25).paddingDp(6);
        rescheduleIcon = new com.mikepenz.iconics.IconicsDrawable(context)
            .icon(GoogleMaterial.Icon.gmd_today).colorRes(R.color.icon_card_secondary).sizeDp(25).paddingDp(5);
        exportIcon = new com.mikepenz.iconics.IconicsDrawable(context)
            .icon(GoogleMaterial.Icon.gmd_print).colorRes(R.color.icon_card_secondary).sizeDp(25).paddingDp(5);
        profileIcon = new com.mikepenz.iconics.IconicsDrawable(context)
            .icon(FontAwesome.Icon.faw_briefcase).colorRes(R.color.icon_card_secondary).sizeDp(25).paddingDp(5);
    }

    @Override
    public int getCount() {
        return (itemMap != null) ? itemMap.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getValueAt(position);
    }

    private Long getValueAt(int position) {
        // Looks up the value through the snapshot key at this position; a position past the array
        // throws.
        return itemMap.get(this.keys[position]);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, not values from the map.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its views cached in a tag; a recycled row reuses the cached
        // views.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) LayoutInflater.from(context);
            convertView = mInflater.inflate(R.layout.card_view_popup_row, parent, false);
            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.ivIcon);
            holder.label = convertView.findViewById(R.id.tvDesc);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Integer action = this.keys[position];
        Long value = this.getValueAt(position);

        MenuItem2 item = new MenuItem2();
        item.action = action;
        item.value = value;

        // Codes 0 to 3 pick profile, reschedule, cancel and export. Any other code leaves the icon
        // and label from the layout or the recycled row, and comparing with == unboxes the key, so
        // a null key throws.
        if (action == 2) {
            holder.icon.setImageDrawable(cancelIcon);
            holder.label.setText(context.getText(R.string.cancel));
        } else if (action == 1) {
            holder.icon.setImageDrawable(rescheduleIcon);
            holder.label.setText(context.getText(R.string.reschedule_visit));
        } else if (action == 3) {
            holder.icon.setImageDrawable(exportIcon);
            holder.label.setText(context.getText(R.string.export_visit));
        } else if (action == 0) {
            holder.icon.setImageDrawable(profileIcon);
            holder.label.setText(context.getText(R.string.customer_profile));
        }

        // A fresh MenuItem2 is tagged on each call, replacing any item from a recycled row.
        holder.label.setTag(item);

        return convertView;
    }

    final static class ViewHolder {
        ImageView icon;
        TextView label;
    }

    /**
     * Inner rather than static, so each instance keeps a reference to its adapter.
     */
    public final class MenuItem2 {

        Integer action;

        Long value;

        public Integer getAction() {
            return action;
        }

        public Long getValue() {
            return value;
        }

    }
}
