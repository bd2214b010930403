/*
 * Backs an expandable list of a center's schedules. Each CenterSchedule is a group titled with its
 * service name, and the strings in its schedule list are that group's children. Ids are plain
 * positions and not stable, and children cannot be selected, so only groups respond to taps, by
 * expanding.
 */
package ru.zaldevel.screens.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import ru.zaldevel.R;
import ru.zaldevel.model.CenterSchedule;
import ru.zaldevel.model.CenterSchedulesArray;

/**
 * One group per service with its schedule lines as children. Rows are inflated without a parent,
 * so the views can be added to any layout (the caller passes a null parent).
 */
public class CenterSchedulesAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final CenterSchedulesArray items;

    public CenterSchedulesAdapter(Context context, CenterSchedulesArray items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    /**
     * A schedule without lines has no children.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        return getGroup(groupPosition).getScheduleList() == null ? 0 : getGroup(groupPosition).getScheduleList().size();
    }

    @Override
    public CenterSchedule getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        // Unlike getChildrenCount, this does not check for a null list, so callers must keep
        // childPosition below getChildrenCount, which is 0 for a null list.
        return getGroup(groupPosition).getScheduleList().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids restart at 0 in every group, so they are unique only together with the group
        // position. Returning false from hasStableIds tells the list not to rely on them across
        // data changes.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // With a null root, LayoutInflater drops the layout params of the row's root element,
            // and the list view gives the row default ones.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_schedule_group, null, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(getGroup(groupPosition).getServiceName());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Child rows follow the same rule as group rows: a null root on inflation and a fresh
            // lookup of tv_name on each bind.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_schedule, null, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(getChild(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
