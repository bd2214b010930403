/*
 * Renders each analysis from a CatalogAnalysesArray with a title, its hxid in square brackets and
 * a price in rubles when the price is known. Rows reuse a holder kept in the view tag, so each
 * bind only sets text and visibility.
 */
package ru.zaldevel.screens.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ru.zaldevel.R;
import ru.zaldevel.model.CatalogAnalysesArray;
import ru.zaldevel.model.CatalogAnalysis;

/**
 * Analyses with title, "[hxid]" and the price when there is one.
 */
public class CatalogAnalysesAdapter extends ArrayAdapter<CatalogAnalysis> {

    public CatalogAnalysesAdapter(Context context, CatalogAnalysesArray items) {
        // The array goes to the base class as its list, so getItem and getCount work on it
        // directly.
        super(context, -1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_catalog_analysis, parent, false);
            holder = new Holder();
            holder.tvTitle = convertView.findViewById(R.id.tv_title);
            holder.tvNumber = convertView.findViewById(R.id.tv_number);
            holder.tvPrice = convertView.findViewById(R.id.tv_price);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        CatalogAnalysis item = getItem(position);
        // An empty item title falls back to the description, as the analysis page does.
        holder.tvTitle.setText(!TextUtils.isEmpty(item.getItemTitle()) ? item.getItemTitle() : item.getDescription());
        // An hxid of "A12" shows as "[A12]", and a null hxid shows as "[null]".
        holder.tvNumber.setText("[" + item.getHxid() + "]");
        // -1 means the price is unknown for the region.
        holder.tvPrice.setVisibility(item.getPrice() != -1 ? View.VISIBLE : View.GONE);
        // The text is written even when the view is hidden. A price of 450 reads "450" followed by
        // a space and the ruble string.
        holder.tvPrice.setText(item.getPrice() + " " + getContext().getString(R.string.ruble));
        return convertView;
    }

    static class Holder {
        TextView tvTitle;
        TextView tvNumber;
        TextView tvPrice;
    }
}
