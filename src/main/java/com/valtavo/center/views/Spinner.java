package com.valtavo.center.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A Spinner whose listener also hears a selection of the item that is already selected.
 */
public class Spinner extends com.rey.material.widget.Spinner {

    /**
     * Kept so an unchanged selection can call the listener directly.
     */
    private OnItemSelectedListener mEvenIfUnchangedListener;

    public Spinner(Context context) {
        super(context);
    }

    public Spinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Spinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Also set on the base Spinner, so changed selections reach it the usual way.
     */
    public void setOnItemSelectedEvenIfUnchangedListener(OnItemSelectedListener listener) {
        mEvenIfUnchangedListener = listener;
        setOnItemSelectedListener(listener);
    }

    /**
     * The listener gets the adapter's item id for the position.
     */
    @Override
    public void setSelection(int position) {
        // the rey Spinner tells its listener only when the position changes
        if (position == getSelectedItemPosition() && mEvenIfUnchangedListener != null)
            mEvenIfUnchangedListener.onItemSelected(this, getSelectedView(), position, getAdapter().getItemId(position));
        else
            super.setSelection(position);
    }
}
