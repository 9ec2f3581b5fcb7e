/*
 * Shows ValueHolder options as dialog rows, handing each item and the shared listener to
 * SelectableViewHolder.bind, which handles the row's display and selection. setItems and
 * setListener only store values without notifying, so the caller refreshes the list itself after
 * changing them.
 */
package com.renriro.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.renriro.adapters.items.ValueHolder;
import com.renriro.adapters.visits.SelectableViewHolder;
import com.zlifecare.R;

import java.util.ArrayList;
import java.util.List;

public final class OptionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OptionSelectListener {
        void onOptionSelected(ValueHolder wm);
    }

    private OptionSelectListener listener;
    private List<ValueHolder> items = new ArrayList<>();

    private boolean showDetail = false;

    public void setItems(List<ValueHolder> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((SelectableViewHolder)holder).bind(this, items.get(position), listener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View v = layoutInflater.inflate(R.layout.dialog_option_row, parent, false);
        SelectableViewHolder vh = new SelectableViewHolder(v);
        // showDetail is read only when a holder is created, so changing it later does not affect
        // rows that already exist.
        if(!this.showDetail)
            vh.selectedIcon.setVisibility(View.GONE);
        return vh;
    }

    public void setListener(OptionSelectListener listener) {
        this.listener = listener;
    }

    public void setShowDetail(boolean showDetail) {
        this.showDetail = showDetail;
    }
}
