/*
 * Shows centers with name, address and an optional metro line, and narrows them through its
 * Filter. The base ArrayAdapter still wraps the full list, but getCount and getItem read the items
 * field instead. publishResults replaces that field with a new list on the UI thread.
 * performFiltering reads only allItems, so every query starts from the full set and not from the
 * previous result.
 */
package ru.zaldevel.screens.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zaldevel.R;
import ru.zaldevel.model.Center;
import ru.zaldevel.model.CentersArray;

/**
 * Centers filtered by a metro station. The list passed in is never changed; count, items and rows
 * follow the filtered copy.
 */
public class CentersAdapter extends ArrayAdapter<Center> {

    private final CentersArray allItems;
    /**
     * Not final, because each publishResults replaces it with a new list. A reference taken
     * earlier from getItems keeps the old result after the next filtering.
     */
    private ArrayList<Center> items;

    /**
     * An empty or null station keeps every center. One instance, so queued filterings run in order.
     */
    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            ArrayList<Center> result = new ArrayList<>();
            for (Center center : allItems) {
                if (TextUtils.isEmpty(constraint)
                        || center.getMetroItems() != null && center.containsMetro(constraint.toString())) {
                    result.add(center);
                }
            }
            FilterResults results = new FilterResults();
            results.values = result;
            // The count is set next to the list, although publishResults reads only values.
            results.count = result.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            items = (ArrayList<Center>) results.values;
            // After items is swapped, this makes the list view re-read getCount and getItem, so
            // the rows shrink or grow to the new result.
            notifyDataSetChanged();
        }
    };

    public CentersAdapter(Context context, CentersArray items) {
        super(context, -1, items);
        allItems = items;
        // The copy lets the first display show every center before any filtering, and later swaps
        // of items never touch allItems.
        this.items = new ArrayList<>(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Center getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_center, parent, false);
            holder = new Holder();
            holder.tvName = convertView.findViewById(R.id.tv_name);
            holder.tvAddress = convertView.findViewById(R.id.tv_address);
            holder.tvMetro = convertView.findViewById(R.id.tv_metro);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        Center item = getItem(position);
        holder.tvName.setText(item.getName());
        holder.tvAddress.setText(item.getAddress());
        holder.tvMetro.setText(item.getMetro());
        // A center without metro text hides the line, so its row does not keep a blank gap.
        holder.tvMetro.setVisibility(TextUtils.isEmpty(item.getMetro()) ? View.GONE : View.VISIBLE);
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * The filtered centers.
     */
    public ArrayList<Center> getItems() {
        return items;
    }

    /**
     * The unfiltered centers passed in.
     */
    public CentersArray getAllItems() {
        return allItems;
    }

    static class Holder {
        TextView tvName;
        TextView tvAddress;
        TextView tvMetro;
    }
}
