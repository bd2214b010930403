/*
 * Lists pre-orders with the same toggle-based multi-selection as OrdersAdapter, kept in
 * checkedItems. Selected rows are painted with the selection colour. A "new" badge appears on the
 * row whose formatted number equals the one given to setNewPreOrder.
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
import ru.zaldevel.model.Order;

public class PreOrdersAdapter extends ArrayAdapter<Order> {

    /**
     * The caller's list is used as is, or a new empty list when null is passed; membership relies
     * on Order.equals.
     */
    private final ArrayList<Order> checkedItems;

    /**
     * The formatted number of the pre-order to mark as new; null means no row gets the badge.
     */
    private String number = null;

    public PreOrdersAdapter(Context context, ArrayList<Order> items, ArrayList<Order> checkedItems) {
        super(context, -1, items);
        if (checkedItems != null) {
            this.checkedItems = checkedItems;
        } else {
            this.checkedItems = new ArrayList<Order>();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_pre_order, null, false);
            holder = new Holder();
            holder.tvNumber = convertView.findViewById(R.id.tv_number);
            holder.tvDate = convertView.findViewById(R.id.tv_date);
            holder.tvPrice = convertView.findViewById(R.id.tv_price);
            holder.tvNew = convertView.findViewById(R.id.tv_new);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        Order item = getItem(position);
        boolean selected = checkedItems.contains(item);
        convertView.setBackgroundColor(selected ? getContext().getResources().getColor(R.color.order_item_select) : getContext().getResources().getColor(R.color.child_back_color));

        holder.tvNumber.setText(getContext().getString(R.string.pre_order_No) + item.getFormattedNumber());
        holder.tvDate.setText(item.getFormattedDate());
        holder.tvPrice.setText(getContext().getResources().getString(R.string.cost) + " " + Order.getFormattedCostInteger(item.getCost()) + " " + getContext().getResources().getString(R.string.ruble));
        // The badge is set both ways because rows are reused. The match is against
        // getFormattedNumber, so setNewPreOrder must be given the number in that form.
        if (number != null && item.getFormattedNumber().equals(number)) {
            holder.tvNew.setVisibility(View.VISIBLE);
        } else {
            holder.tvNew.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Toggles the pre-order at this position: it is removed if already selected and added
     * otherwise.
     */
    public void selectItem(final int position) {
        final Order item = getItem(position);
        if (checkedItems.contains(item)) {
            checkedItems.remove(item);
        } else {
            checkedItems.add(item);
        }
    }

    public ArrayList<Order> getCheckedItems() {
        return checkedItems;
    }

    public void clearSelection() {
        checkedItems.clear();
    }


    static class Holder {
        TextView tvNumber;
        TextView tvDate;
        TextView tvPrice;
        TextView tvNew;
    }

    /**
     * Takes effect when rows are next bound by getView.
     */
    public void setNewPreOrder(String number) {
        this.number = number;
    }
}
