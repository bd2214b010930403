/*
 * Lists orders with a multi-selection kept in checkedItems. selectItem toggles an order in or out
 * of that list, clearSelection empties it, and getView paints selected rows with the selection
 * colour, which takes precedence over the colour for new orders. The selection methods only change
 * the list; rows show the change the next time getView binds them.
 */
package ru.zaldevel.screens.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import ru.zaldevel.R;
import ru.zaldevel.model.Order;

public class OrdersAdapter extends ArrayAdapter<Order> {

    /**
     * The caller's list is used as is, so selections are shared with it. Membership goes through
     * contains and remove, which rely on Order.equals.
     */
    private final ArrayList<Order> checkedItems;

    public OrdersAdapter(Context context, ArrayList<Order> items, ArrayList<Order> checkedItems) {
        // The -1 layout id is never used, because getView inflates its own layout.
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
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_order, null, false);
            holder = new Holder();
            holder.tvOrderNumber = convertView.findViewById(R.id.tv_order_number);
            holder.tvOrderDate = convertView.findViewById(R.id.tv_date);
            holder.tvStatus = convertView.findViewById(R.id.tv_status);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        final Order item = getItem(position);
        boolean selected = checkedItems.contains(item);
        boolean isNew = item.getStatusState() == 1;
        // Orders whose status state is 1 get the new-order background unless they are selected.
        int backgroundColorRes = isNew ? R.color.order_item_new : R.color.child_back_color;
        convertView.setBackgroundColor(getContext().getResources().getColor(selected ? R.color.order_item_select : backgroundColorRes));

        holder.tvOrderNumber.setText(getContext().getResources().getString(R.string.order_No) + " " + item.getOrderNumber());
        holder.tvOrderDate.setText(item.getFormattedDate());
        holder.tvStatus.setText(item.getStatus().toUpperCase(Locale.getDefault()));
        // Readiness drives both the status text colour and its left icon.
        boolean ready = item.isReady(getContext());
        holder.tvStatus.setTextColor(getContext().getResources().getColor(ready ? R.color.light_green_text : R.color.article_category));
        holder.tvStatus.setCompoundDrawablesWithIntrinsicBounds(ready ? R.drawable.profile_icon_ready : R.drawable.profile_icon_not_ready, 0, 0, 0);
        return convertView;
    }

    /**
     * Toggles the order at this position: it is removed if present and added otherwise.
     */
    public void selectItem(final int position) {
        final Order item = getItem(position);
        if (checkedItems.contains(item)) {
            checkedItems.remove(item);
        } else {
            checkedItems.add(item);
        }
    }

    /**
     * Returns the live list, so changes made by the caller affect the adapter's selection.
     */
    public ArrayList<Order> getCheckedItems() {
        return checkedItems;
    }

    public void clearSelection() {
        checkedItems.clear();
    }


    static class Holder {
        TextView tvOrderNumber;
        TextView tvOrderDate;
        TextView tvStatus;

    }
}
