/*
 * Lists pre-order services with a title, the hxid in brackets and a price in rubles. It reuses the
 * analyses row layout. When a remove listener is set, each row's remove button is tagged with its
 * position and is hidden, while keeping its space, for services that cannot be removed.
 */
package ru.zaldevel.screens.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zaldevel.R;
import ru.zaldevel.model.PreOrderItemService;

public class PreOrderServicesAdapter extends ArrayAdapter<PreOrderItemService> {

    private class Holder {
        TextView tvTitle;
        TextView tvHxid;
        TextView tvPrice;
        ImageButton btnRemoveAnalysis;
    }

    private View.OnClickListener removeClickListener = null;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            // This shares the row layout with PreOrderItemsAdapter, but the biomaterial button in
            // it is left untouched here.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_pre_order_analysis, parent, false);
            holder = new Holder();
            holder.tvTitle = convertView.findViewById(R.id.tv_title);
            holder.tvHxid = convertView.findViewById(R.id.tv_number);
            holder.tvPrice = convertView.findViewById(R.id.tv_price);
            holder.btnRemoveAnalysis = convertView.findViewById(R.id.btn_remove_analysis);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        PreOrderItemService item = getItem(position);
        holder.tvTitle.setText(item.getTitle());
        holder.tvHxid.setText("[" + item.getHxid() + "]");
        holder.tvPrice.setText(item.getPrice() + " " + getContext().getString(R.string.ruble));

        // The listener is applied on every bind, so a listener set later reaches rows on their
        // next getView call. Without a listener, the button keeps its layout state.
        if (removeClickListener != null) {
            holder.btnRemoveAnalysis.setTag(position);
            holder.btnRemoveAnalysis.setOnClickListener(removeClickListener);
            if (item.isRemovable()) {
                holder.btnRemoveAnalysis.setVisibility(View.VISIBLE);
            } else {
                holder.btnRemoveAnalysis.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }

    public PreOrderServicesAdapter(Context context, ArrayList<PreOrderItemService> items) {
        super(context, -1, items);
    }

    public void setRemoveClickListener(View.OnClickListener removeClickListener) {
        this.removeClickListener = removeClickListener;
    }
}
