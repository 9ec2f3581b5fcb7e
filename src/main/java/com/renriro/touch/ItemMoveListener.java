package com.renriro.touch;

/**
 * Defines a callback to the adapter to know when an item is moved.
 */
public interface ItemMoveListener {
    /**
     * ItemTouchCallback ignores the boolean result this returns.
     */
    boolean onItemMove(int fromPosition, int toPosition);
    /**
     * Called from ItemTouchCallback.clearView, and only for ItemActionListener holders.
     */
    void onItemClear();
}
