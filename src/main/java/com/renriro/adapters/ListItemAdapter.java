/*
 * Shows a sorted, searchable list of ListItem rows in a RecyclerView and reports row clicks to one
 * listener. The constructor copies the given list into filteredItems and sorts it, while allItems
 * keeps the full set that the filter searches. The filter rebuilds filteredItems in place,
 * re-sorts it and redraws, and each bind reads filteredItems by position and marks the row whose
 * id matches selectedItem. setSelectedItem only stores the item, so the mark moves only once rows
 * are rebound.
 */
package com.renriro.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brarinix.zoemob.api.db.ListItem;
import com.zlifecare.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class ListItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * Visible rows in sorted order; binds, clicks and getItemCount all read this list, so they
     * always agree on positions.
     */
    private List<ListItem> filteredItems;
    /**
     * Kept by reference as passed in; every filter run starts from it, so items the caller adds to
     * it appear after the next filter.
     */
    private List<ListItem> allItems;
    private Activity activity;
    private boolean showValue = false;
    private NumberFormat numberFormat;
    private LayoutInflater inflater;
    private View.OnClickListener clickListener;
    private ListItem selectedItem;
    private Context context;

    public ListItemAdapter(Activity activity, boolean showValue, View.OnClickListener clickListener, List<ListItem> allItems) {
        this.allItems = allItems;
        // A copy, so sorting and filtering never reorder or shrink the caller's list.
        filteredItems = new ArrayList<>(allItems);
        this.activity = activity;
        context = activity;
        this.inflater = LayoutInflater.from(this.activity);
        this.clickListener = clickListener;
        this.showValue = showValue;
        // Uses the device locale's separators, so 1234.5 may show as "1,234.5" or "1.234,5".
        this.numberFormat = NumberFormat.getInstance(Locale.getDefault());
        // Collections.sort relies on ListItem's natural ordering.
        Collections.sort(filteredItems);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ListItem item = filteredItems.get(position);
        String code = item.getCode();
        String title = item.getTitle();
        String description = item.getDesc();
        Float value = item.getValue();

        ListItemViewHolder listItemViewHolder = (ListItemViewHolder)holder;

        // "code - title", or whichever of the two is present
        String codeTitle = "";
        if (!TextUtils.isEmpty(code))
            codeTitle = "" + code;

        // With an empty code and a title of "Exam", the text is just "Exam", with no leading " -
        // ".
        if (!TextUtils.isEmpty(title)) {
            if (!TextUtils.isEmpty(codeTitle))
                codeTitle += " - " + title;
            else
                codeTitle += title;
        }

        if(showValue)
        {
            // Visibility is set in both branches because recycled holders keep whatever state the
            // last bind left.
            listItemViewHolder.value.setVisibility(View.VISIBLE);
            listItemViewHolder.value.setText(numberFormat.format(value));
        }
        else
        {
            listItemViewHolder.value.setVisibility(View.GONE);
        }

        listItemViewHolder.codeTitle.setText(codeTitle);

        if (!TextUtils.isEmpty(description)) {
            listItemViewHolder.description.setVisibility(View.VISIBLE);
            listItemViewHolder.description.setText(description);
        } else {
            listItemViewHolder.description.setVisibility(View.GONE);
        }

        // Rows are matched by getId rather than by object, so a different ListItem instance with
        // the same id is still marked.
        if(selectedItem != null && item.getId() == selectedItem.getId())
        {
            listItemViewHolder.selectedIcon.setColorFilter(ContextCompat.getColor(context, R.color.primary));
            listItemViewHolder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            // The tint is cleared as well as hidden so a recycled row never carries the selected
            // color into another item.
            listItemViewHolder.selectedIcon.clearColorFilter();
            listItemViewHolder.selectedIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.list_item_row, parent, false);
        ListItemViewHolder vh = new ListItemViewHolder(v);
        return vh;
    }

    public void setSelectedItem(ListItem item) {
        this.selectedItem = item;
    }

    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    public final class ListItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView codeTitle;
        TextView description;
        TextView value;
        ImageView selectedIcon;

        public ListItemViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            codeTitle = (TextView) itemView.findViewById(R.id.tvCodeTitle);
            description = (TextView) itemView.findViewById(R.id.tvDesc);
            value = (TextView) itemView.findViewById(R.id.tvValue);
            selectedIcon = itemView.findViewById(R.id.ivListItemSelected);
        }

        @Override
        public void onClick(View view) {
            // the clicked item travels to the listener as the view's tag
            view.setTag(filteredItems.get(getAdapterPosition()));
            // getAdapterPosition gives the row's current index in filteredItems, which may differ
            // from the index it had when it was bound.
            clickListener.onClick(view);
        }
    }

    @Override
    public Filter getFilter() {
        return new ListItemFilter();
    }

   /**
    * Android's Filter calls performFiltering on a worker thread and publishResults on the UI
    * thread, so only publishResults touches filteredItems.
    */
   final class ListItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final FilterResults filterResults = new FilterResults();

            // Matching is case-insensitive: both the pattern and the fields are lowercased, so
            // "lab" matches the title "Lab Test".
            final String filterPattern = constraint.toString().toLowerCase();

            final List<ListItem> itemDTOs = new ArrayList<>();

            for (ListItem item : allItems) {
                // An empty constraint skips the test and keeps every item.
                if (constraint.length() > 0) {
                    // An item is dropped only when the pattern is in none of code, title or
                    // description; a null description counts as no match.
                    if (!item.getCode().toLowerCase().contains(filterPattern) && !item.getTitle().toLowerCase().contains(filterPattern) &&
                            (item.getDesc() == null || !item.getDesc().toLowerCase().contains(filterPattern)))
                        continue;
                }
                itemDTOs.add(item);
            }

            filterResults.values = itemDTOs;
            filterResults.count = itemDTOs.size();

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Both branches clear first, so an empty result leaves no rows rather than the
            // previous ones.
            if (results.count > 0) {
                filteredItems.clear();
                filteredItems.addAll((ArrayList<ListItem>) results.values);
            } else {
                filteredItems.clear();
            }

            // Items are added in allItems order, which is not sorted, hence the sort here.
            Collections.sort(filteredItems);

            notifyDataSetChanged();
        }
    }
}
