/*
 * Shows strings as plain TextViews built in code, styled by the size, color and typeface settings
 * that getView reads each time it builds a row.
 */
package ru.zaldevel.screens.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SimpleStringAdapter extends ArrayAdapter<String> {

    private float textSize = 12;
    /**
     * -1 means leave the TextView's default color; the same -1 check is applied to typeface.
     */
    private int textColor = -1;
    private int typeface = Typeface.NORMAL;
    private ArrayList<String> items = null;

    public SimpleStringAdapter(Context context, ArrayList<String> items) {
        super(context, -1, items);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new TextView is built on every call and convertView is not reused, so setter changes
        // only show on rows built afterwards.
        TextView tv = new TextView(getContext());
        tv.setText(items.get(position));
        tv.setTextSize(textSize);
        if(textColor != -1) {
            tv.setTextColor(textColor);
        }
        if(typeface != -1) {
            tv.setTypeface(null, typeface);
        }
        return tv;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setTypeFace(int style) {
        typeface = style;
    }
}
