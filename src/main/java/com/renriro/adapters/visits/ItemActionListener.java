/*
 * Callback pair for confirming or cancelling an action on a list item.
 */
package com.renriro.adapters.visits;

public interface ItemActionListener {
    void onConfirm();
    void onCancel();
}
