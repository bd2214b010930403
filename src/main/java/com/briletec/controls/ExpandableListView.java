/*
 * Lays out an expandable adapter's groups as a plain vertical stack, with no scrolling and no view
 * reuse. Each group view is followed by a vertical block that holds all of its child views, so the
 * layout's children alternate group, block, group, block. groupBlocks and childBlocks are parallel
 * lists indexed by group position. Expanding or collapsing only toggles a block's visibility and
 * the group view's selected state. Clicks go to the listener with positions and adapter ids;
 * nothing here expands a group on click, so the listener must call expandGroup or collapseGroup
 * itself.
 */
package com.briletec.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class ExpandableListView extends LinearLayout {

    private Context context = null;
    private BaseExpandableListAdapter adapter = null;
    private ArrayList<View> groupBlocks = new ArrayList<>();
    private ArrayList<LinearLayout> childBlocks = new ArrayList<>();
    private OnListItemClickListener listener = null;
    /**
     * Default that setItems uses for the visibility of newly built child blocks; expandAll
     * overwrites it.
     */
    private boolean isExpanded = false;

    public ExpandableListView(Context context) {
        this(context, null);
    }


    public ExpandableListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
    }


    /**
     * Builds every view at once, then collapses all groups and resets the default to false, so a
     * new adapter always starts fully collapsed. Later changes to the adapter's data only appear
     * after another call.
     */
    public void setAdapter(final BaseExpandableListAdapter adapter) {
        this.adapter = adapter;
        setItems();
        expandAll(false);
    }


    public BaseExpandableListAdapter getAdapter() {
        return adapter;
    }


    public void setListClickListener(final OnListItemClickListener listener) {
        this.listener = listener;
    }


    /**
     * The position must lie within the groups built by the last setAdapter, or the list lookup
     * throws.
     */
    public void collapseGroup(final int groupPosition) {
        groupBlocks.get(groupPosition).setSelected(false);
        childBlocks.get(groupPosition).setVisibility(View.GONE);
    }


    public void expandGroup(final int groupPosition) {
        groupBlocks.get(groupPosition).setSelected(true);
        childBlocks.get(groupPosition).setVisibility(View.VISIBLE);
    }


    /**
     * Reads the block's visibility, so the result also reflects groups toggled one at a time, not
     * just the expandAll flag.
     */
    public boolean isGroupExpanded(final int groupPosition) {
        return childBlocks.get(groupPosition).getVisibility() == View.VISIBLE;
    }


    public void expandAll(final boolean isExpanded) {
        this.isExpanded = isExpanded;
        for (int i = 0; i < groupBlocks.size(); i++)
            if (isExpanded)
                expandGroup(i);
            else
                collapseGroup(i);
    }


    private void setItems() {
        //clear
        removeAllViews();
        // Both lists are cleared along with the views so that positions keep matching the fresh
        // children.
        groupBlocks.clear();
        childBlocks.clear();
        //create
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // Passing null as convertView makes the adapter create a new view each time; no view
            // is reused.
            final View groupBlock = adapter.getGroupView(i, false, null, this);
            // Copied into a final local so each click handler keeps its own group position.
            final int groupPosition = i;
            groupBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (listener != null)
                        listener.onGroupClick(ExpandableListView.this, v, groupPosition, adapter.getGroupId(groupPosition));
                }
            });
            addView(groupBlock);
            groupBlocks.add(groupBlock);

            LinearLayout childBlock = new LinearLayout(context);
            childBlock.setOrientation(LinearLayout.VERTICAL);
            for (int j = 0; j < adapter.getChildrenCount(i); j++) {
                final int childPosition = j;
                final View child = adapter.getChildView(i, j, false, null, this);
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (listener != null)
                            listener.onChildClick(ExpandableListView.this, v, groupPosition, childPosition, adapter.getChildId(groupPosition, childPosition));
                    }
                });
                childBlock.addView(child);
            }
            childBlock.setVisibility(isExpanded ? LinearLayout.VISIBLE : LinearLayout.GONE);
            childBlocks.add(childBlock);
            addView(childBlock);
        }
    }


    public interface OnListItemClickListener {
        void onGroupClick(final ExpandableListView parent, final View v, final int groupPosition, final long id);
        void onChildClick(ExpandableListView parent, final View v, final int groupPosition, final int childPosition, final long id);
    }
}
