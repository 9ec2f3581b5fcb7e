/*
 * Spinner that keeps one item-selected listener itself and calls it from setSelection whenever the
 * selected position afterwards equals the requested one, so selecting the current item again is
 * reported too.
 */
package com.renriro.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

public class SpinnerReselectItem extends AppCompatSpinner {

    AdapterView.OnItemSelectedListener selectionListener;

    public SpinnerReselectItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);

        int pos = getSelectedItemPosition();
        if (position == pos) {
            if (selectionListener != null) {
                selectionListener.onItemSelected(null, null, position, 0);
            }
        }
    }

    /**
     * The listener is kept here rather than passed to the superclass; this class calls it only
     * from setSelection, with a null parent and view and an id of 0.
     */
    @Override
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        this.selectionListener = listener;
    }
}
