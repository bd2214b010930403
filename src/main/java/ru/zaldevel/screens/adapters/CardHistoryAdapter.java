/*
 * Lists card operations, one row each with a reformatted date, a signed and colored amount, and an
 * order label. The constructor keeps the same list object that the ArrayAdapter wraps. getItems
 * therefore returns the adapter's own backing list, not a copy.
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
import ru.zaldevel.model.CardOperation;
import ru.zaldevel.utils.HelixUtils;

/**
 * Card operations: date, points (accruals with a plus sign) and the order code.
 */
public class CardHistoryAdapter extends ArrayAdapter<CardOperation> {

    private final ArrayList<CardOperation> items;

    public CardHistoryAdapter(Context context, ArrayList<CardOperation> items) {
        // The -1 layout id is unused, since getView inflates item_card_operation itself.
        super(context, -1, items);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_card_operation, parent, false);
            holder = new Holder();
            holder.tvDate = convertView.findViewById(R.id.tv_date);
            holder.tvAmount = convertView.findViewById(R.id.tv_amount);
            holder.tvOrderCode = convertView.findViewById(R.id.tv_order_code);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        CardOperation item = getItem(position);
        // Only the target pattern is passed, and the source format is left to HelixUtils.
        holder.tvDate.setText(HelixUtils.changeDateFormat(item.getDate(), HelixUtils.DATE_FORMAT_CARD_HISTORY));
        // Only amounts above zero count as accruals. 50 shows as "+50" in green, while 0 shows as
        // "0" and -30 as "-30" in the dark color, where the minus sign comes from the number
        // itself.
        boolean accrual = item.getAmount() > 0;
        holder.tvAmount.setText((accrual ? "+" : "") + item.getAmount());
        holder.tvAmount.setTextColor(getContext().getResources().getColor(accrual ? R.color.light_green_text : R.color.dark_text));
        // The order code follows the localized label and a space; a null code would print as the
        // text null.
        holder.tvOrderCode.setText(getContext().getString(R.string.order_No) + " " + item.getOrderCode());
        return convertView;
    }

    /**
     * The live list that add appends to.
     */
    public ArrayList<CardOperation> getItems() {
        return items;
    }

    static class Holder {
        TextView tvDate;
        TextView tvAmount;
        TextView tvOrderCode;
    }
}
