package ru.zaldevel.screens.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * String list whose row at the selected index shows its check view.
 */
public class StringArrayAdapter extends ArrayAdapter<String> {

    private final int checkViewResourceId;
    /**
     * -1 means no row is checked.
     */
    private int selectedIndex = -1;

    public StringArrayAdapter(Context context, int resource, int textViewResourceId, int checkViewResourceId,
                              ArrayList<String> items) {
        super(context, resource, textViewResourceId, items);
        this.checkViewResourceId = checkViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class inflates the row and sets the text.
        View view = super.getView(position, convertView, parent);
        view.findViewById(checkViewResourceId).setVisibility(position == selectedIndex ? View.VISIBLE : View.GONE);
        return view;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }
}
