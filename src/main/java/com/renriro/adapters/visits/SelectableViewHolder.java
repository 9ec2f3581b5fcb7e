/*
 * Row for a multi-select option list: it shows a ValueHolder's label with a checked or unchecked
 * box that reflects the holder's enabled flag. Tapping the row flips that flag, asks the whole
 * OptionsAdapter to redraw so the icon updates on rebind, then tells the optional listener which
 * option changed. The selection state lives in the ValueHolder rather than in the view, so a
 * recycled row shows the right box.
 */
package com.renriro.adapters.visits;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renriro.adapters.OptionsAdapter;
import com.renriro.adapters.items.ValueHolder;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.zlifecare.R;

public final class SelectableViewHolder extends RecyclerView.ViewHolder {
    public Drawable checkedIcon;
    public TextView optionText;
    public ImageView selectedIcon;
    public Drawable uncheckedIcon;

    public SelectableViewHolder(View view) {
        super(view);
        // Both icons are built once per holder, 30dp with 5dp padding in the same color, so bind
        // only swaps drawables.
        this.checkedIcon = new IconicsDrawable(view.getContext()).icon(GoogleMaterial.Icon.gmd_check_box).colorRes(R.color.icon_card_secondary).sizeDp(30).paddingDp(5);
        this.uncheckedIcon = new IconicsDrawable(view.getContext()).icon(GoogleMaterial.Icon.gmd_check_box_outline_blank).colorRes(R.color.icon_card_secondary).sizeDp(30).paddingDp(5);
        this.optionText = view.findViewById(R.id.tvOption);
        this.selectedIcon = view.findViewById(R.id.ivSelectedIcon);
    }

    public static void toggleSelection(OptionsAdapter adapter, ValueHolder holder) {
        if (holder.isEnabled()) {
            holder.setEnabled(false);
        } else {
            holder.setEnabled(true);
        }
        adapter.notifyDataSetChanged();
    }

    public final void bind(final OptionsAdapter adapter, final ValueHolder holder, final OptionsAdapter.OptionSelectListener listener){
        this.optionText.setText(((CharSequence) holder.getLabel()));
        if (holder.isEnabled()) {
            this.selectedIcon.setImageDrawable(this.checkedIcon);
        } else {
            this.selectedIcon.setImageDrawable(this.uncheckedIcon);
        }

        // The listener is replaced on every bind, so a recycled row toggles the ValueHolder it now
        // shows, not the one it showed before.
        this.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View clickedView) {
                SelectableViewHolder.toggleSelection(adapter, holder);
                // The listener runs after the toggle, so it sees the new enabled state.
                if(listener != null) {
                    listener.onOptionSelected(holder);
                }
            }
        });
    }
}
