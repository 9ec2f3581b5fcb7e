package com.renriro.touch;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.renriro.adapters.visits.ItemActionListener;

/**
 * Callback to touch item.
 */
public final class ItemTouchCallback extends ItemTouchHelper.Callback {

    /**
     * Receives every accepted move and the end-of-gesture clear.
     */
    private final ItemMoveListener moveListener;

    public ItemTouchCallback(final ItemMoveListener moveListener) {
        this.moveListener = moveListener;
    }

    /* *
     * Define how items can be moved or swiped.
     * Grid items are dragged in any direction and are not swiped.
     * List items are dragged up or down and swiped to either side.
     */
    @Override
    public int getMovementFlags(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
        // Grid layouts get drag flags for all four directions and zero swipe flags. Other layouts
        // get vertical drag and start/end swipe.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final int dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.UP | ItemTouchHelper.RIGHT | ItemTouchHelper.DOWN;
            final int swipeFlags = 0;
            return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
        } else {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
            return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
        }
    }

    /* *
     * Receive callback with updated position of current item being moved.
     */
    @Override
    public boolean onMove(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final RecyclerView.ViewHolder target) {
        // Holders whose view types differ refuse the move, and the listener is not told.
        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            return false;
        } else {
            // The result of onItemMove is ignored; the move is always reported as accepted.
            moveListener.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }
    }

    /* *
     * Called by the ItemTouchHelper when the user interaction with an
     * element is over and it also completed its animation.
     * In this callback, we can reset the UI based on the new state
     */
    @Override
    public void clearView(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Opacity is reset to 1 on every clear, so a recycled row never keeps a changed alpha.
        viewHolder.itemView.setAlpha(1f);
        // Only ItemActionListener holders notify the move listener and get onCancel.
        if (viewHolder instanceof ItemActionListener) {
            this.moveListener.onItemClear();
            ((ItemActionListener) viewHolder).onCancel();
        }
    }

    @Override
    public void onChildDraw(
        final Canvas c,
        final RecyclerView recyclerView,
        final RecyclerView.ViewHolder viewHolder,
        float dX,
        float dY,
        final int actionState,
        final boolean isCurrentlyActive
    ) {
        // Only draw the default movement while dragging.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            // In any other action state nothing is delegated, so the superclass drawing is
            // skipped.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    /* *
     * Override to trigger confirm method.
     */
    @Override
    public void onSelectedChanged(final RecyclerView.ViewHolder viewHolder, final int actionState) {
        // onConfirm runs before the superclass call, and only for non-idle states.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemActionListener) {
            ((ItemActionListener) viewHolder).onConfirm();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int direction) {
    }

}
