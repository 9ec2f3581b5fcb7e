/*
 * Caches the two views of a load-more row, a progress bar and a text label, looked up once by id
 * when the row is created, so binding needs no more lookups.
 */
package com.renriro.adapters.visits;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zlifecare.R;

public final class LoadMoreViewHolder extends RecyclerView.ViewHolder {
    public ProgressBar progressBar;
    public TextView loadMoreText;

    public LoadMoreViewHolder(View view) {
        super(view);
        this.progressBar = view.findViewById(R.id.pgrbar);
        this.loadMoreText = view.findViewById(R.id.tvLoadMore);
    }
}
