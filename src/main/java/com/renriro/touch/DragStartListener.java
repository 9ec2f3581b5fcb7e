package com.renriro.touch;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Callback used to know when an item drag has started.
 */
public interface DragStartListener {
    /**
     * Receives the holder whose drag has just begun.
     */
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
