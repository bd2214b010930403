/*
 * Renders ProfilePersonalData entries as rows inflated from item_profile, showing the full name on
 * a background picked by status. A Holder stored in the view tag keeps the name TextView, so
 * recycled rows skip findViewById.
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
import ru.zaldevel.model.ProfilePersonalData;

public class ProfilesAdapter extends ArrayAdapter<ProfilePersonalData> {

    public ProfilesAdapter(Context context, ArrayList<ProfilePersonalData> profiles) {
        // -1 stands for no row layout, because getView is overridden and inflates item_profile
        // itself.
        super(context, -1, profiles);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_profile, null, false);
            holder = new Holder();
            holder.tvName = convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        ProfilePersonalData data = getItem(position);

        // Only status 1 counts as new; every other value, including 0, gets child_back_color.
        boolean isNew = data.getStatusState() == 1;

        convertView.setBackgroundColor(getContext().getResources().
                getColor(isNew ? R.color.order_item_new : R.color.child_back_color));
        holder.tvName.setText(data.getFullName());
        return convertView;
    }

    static class Holder {
        TextView tvName;
    }
}
