/*
 * Shows every item of an ArrayAdapter as a row in a vertical layout, with no scrolling and no view
 * reuse, and forwards row clicks and long clicks to optional listeners. updateData rebuilds all
 * rows from the adapter, so it has to be called again whenever the adapter's contents change.
 */
package com.briletec.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

public class LinearListView extends LinearLayout {

    private ArrayAdapter<?> adapter = null;
    private OnItemClickListener clickListener = null;
    private OnItemLongClickListener longClickListener = null;


    public LinearListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
    }


    public void setAdapter(final ArrayAdapter<?> adapter) {
        this.adapter = adapter;
        updateData();
    }


    public void setOnItemClickListener(final OnItemClickListener listener) {
        this.clickListener = listener;
    }


    public void setOnItemLongClickListener(final OnItemLongClickListener listener) {
        this.longClickListener = listener;
    }


    public void updateData() {
        removeAllViews();
        // With no adapter the layout is simply left empty.
        if (adapter == null) return;
        for(int i = 0; i < adapter.getCount(); i++) {
            final View view = adapter.getView(i, null, this);
            // Item and position are captured when the row is built, so a click reports them even
            // if the adapter has changed since.
            final Object item = adapter.getItem(i);
            final int position = i;
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (clickListener != null)
                        clickListener.onItemClick(item, position);
                }
            });
            view.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    if (longClickListener != null)
                        longClickListener.onLongClick(item, position);
                    // The long click is consumed only when a listener exists; returning false lets
                    // the ordinary click still fire on release.
                    return longClickListener != null;
                }
            });
            addView(view);
        }
    }


    public interface OnItemClickListener {
        void onItemClick(final Object item, final int position);
    }


    public interface OnItemLongClickListener {
        void onLongClick(final Object item, final int position);
    }
}
