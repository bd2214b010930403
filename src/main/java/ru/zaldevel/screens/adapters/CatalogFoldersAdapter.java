/*
 * Shows each catalog folder as a single text row holding its description.
 */
package ru.zaldevel.screens.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zaldevel.R;
import ru.zaldevel.model.CatalogFolder;

public class CatalogFoldersAdapter extends ArrayAdapter<CatalogFolder> {

    public CatalogFoldersAdapter(Context context, ArrayList<CatalogFolder> items) {
        // The -1 layout id is unused, because getView inflates item_catalog_folder itself.
        super(context, -1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, and tv_title is looked up again on each bind because
        // no holder is cached.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_catalog_folder, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_title)).setText(getItem(position).getDescription());
        return convertView;
    }
}
