/*
 * Groups a flat list of order results by test name and shows them in an expandable list, with one
 * header per distinct test name and one child row per result. The constructor calls setMap once to
 * build the parallel keys and values lists, and every count, lookup and id method indexes into
 * them by group position. Each child row shows the result with its units. Below it goes either a
 * reference range coloured by bound or the result's comment, plus an optional chart whose marker
 * offset comes from marginCoef. Rows are reused through holders kept in the view tag, and
 * inflation casts the context to Activity.
 */
package ru.zaldevel.screens.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briletec.utils.UiHelper;

import java.util.ArrayList;

import ru.zaldevel.R;
import ru.zaldevel.model.OrderResultItem;

public class OrderResultsAdapter extends BaseExpandableListAdapter {

    private static final String TYPE_N = "N";
    private static final String TYPE_L = "L";
    private static final String TYPE_T = "T";
    private static final String TYPE_C = "C";
    /**
     * Chart width in dp; the 0..1 fraction from marginCoef is applied to this width, converted to
     * pixels, to get the marker's left margin.
     */
    private static final float GRAPHICS_LENGTH = 168;
    private Context context = null;
    /**
     * Only read by setMap during construction, so later changes to this list are not reflected in
     * the groups.
     */
    private ArrayList<OrderResultItem> items = null;
    /**
     * Parallel to values: values.get(i) holds every result whose test name equals keys.get(i), in
     * input order.
     */
    private ArrayList<String> keys = new ArrayList<>();
    private ArrayList<ArrayList<OrderResultItem>> values = new ArrayList<>();

    public OrderResultsAdapter(Context context, ArrayList<OrderResultItem> items) {
        this.context = context;
        this.items = items;
        setMap();
    }

    private class GroupHolder {
        TextView tvAnalysisName;
    }

    private class ChildHolder {
        TextView tvName;
        TextView tvMyResult;
        TextView tvRefHigh;
        TextView tvRefLow;
        TextView tvReference;
        TextView tvRefTitle;
        ImageView ivLine;
        TextView tvEntry;
        RelativeLayout rlChart;
    }

    @Override
    public OrderResultItem getChild(int groupPosition, int childPosition) {
        return values.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids come from hashCode, which can collide; hasStableIds returns false, so the list does
        // not rely on them staying stable.
        return getChild(groupPosition, childPosition).hashCode();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder holder;
        View view;
        if (convertView == null) {
            // The context must be an Activity, or this cast throws ClassCastException.
            view = ((Activity) context).getLayoutInflater().inflate(R.layout.item_order_result, null, false);
            holder = new ChildHolder();
            holder.tvName = view.findViewById(R.id.tv_name);
            holder.tvMyResult = view.findViewById(R.id.tv_my_result);
            holder.tvRefLow = view.findViewById(R.id.tv_ref_low);
            holder.tvRefHigh = view.findViewById(R.id.tv_ref_high);
            holder.tvReference = view.findViewById(R.id.tv_reference);
            holder.tvRefTitle = view.findViewById(R.id.tv_ref_title);
            holder.ivLine = view.findViewById(R.id.iv_line);
            holder.tvEntry = view.findViewById(R.id.tv_entry);
            holder.rlChart = view.findViewById(R.id.rl_chart);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ChildHolder) view.getTag();
        }
        final OrderResultItem item = getChild(groupPosition, childPosition);
        double refLo = item.getDoubleRefLo();
        double refHi = item.getDoubleRefHi();
        // Results of type T, or with an entry of -1, get the smaller text size below (18 instead
        // of 20).
        boolean thereAreNoIntegers = (item.getResultType().equals(TYPE_T)) || item.getEntry() == -1;
        // The reference range is shown only when there is no comment and at least one bound string
        // is non-empty; in every other case tvReference gets the comment, which may itself be
        // empty.
        boolean shouldShowRefText = TextUtils.isEmpty(item.getComment()) && !(TextUtils.isEmpty(item.getRefLo())
                && TextUtils.isEmpty(item.getRefHi()));
        holder.tvName.setText(item.getName());

        String unit = item.getUnits() != null ? (" " + item.getUnits()) : "";
        holder.tvMyResult.setText(item.getFormattedEntry() + unit);
        holder.tvMyResult.setTextSize(thereAreNoIntegers ? 18 : 20);

        holder.rlChart.setVisibility(item.isShowGraph() ? View.VISIBLE : View.GONE);
        if (item.isShowGraph()) {
            // These labels show the parsed doubles, not the formatted bound strings used in
            // tvReference.
            holder.tvRefLow.setText("" + refLo);
            holder.tvRefHigh.setText("" + refHi);
            holder.tvEntry.setText("" + item.getEntry());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) holder.ivLine.getLayoutParams();
            // For example, a coefficient of 0.5 places the marker at half the chart width,
            // converted to pixels.
            mlp.leftMargin = (int) (UiHelper.dpToPx(context, GRAPHICS_LENGTH) * marginCoef(item));
            holder.ivLine.setLayoutParams(mlp);
        }
        if (shouldShowRefText) {
            SpannableString refLowString = null;
            if (!TextUtils.isEmpty(item.getRefLo())) {
                refLowString = new SpannableString(item.getFormattedRefLo());
                refLowString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.ref_low_color)), 0, refLowString.length(), 0);
            }
            SpannableString refHighString = null;
            if (!TextUtils.isEmpty(item.getRefHi())) {
                refHighString = new SpannableString(item.getFormattedRefHi());
                refHighString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.ref_high_color)), 0, refHighString.length(), 0);
            }
            // Both bounds give "low - high", only the low bound gives it alone, and only the high
            // bound gives the high one; shouldShowRefText guarantees at least one of them exists.
            CharSequence refString = refLowString;
            if (refLowString != null && refHighString != null) {
                refString = TextUtils.concat(refLowString, " - ", refHighString);
            } else if (refLowString == null) {
                refString = refHighString;
            }
            holder.tvReference.setText(refString);
        } else {
            holder.tvReference.setText(item.getComment());
        }

        // The title is hidden only when both parsed bounds equal -1 and there is no comment.
        if (refLo == -1 && refHi == -1 && TextUtils.isEmpty(item.getComment())) {
            holder.tvRefTitle.setVisibility(View.GONE);
        } else {
            holder.tvRefTitle.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return values.get(groupPosition).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return keys.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return keys.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return getGroup(groupPosition).hashCode();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder holder;
        if (convertView == null) {
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.item_order_result_group, null, false);
            holder = new GroupHolder();
            holder.tvAnalysisName = convertView.findViewById(R.id.tv_analysis_name);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }
        String name = getGroup(groupPosition);
        holder.tvAnalysisName.setText(name);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Groups appear in first-seen order, and repeated test names merge into one group; indexOf
     * makes this a linear search per item.
     */
    private void setMap() {
        for (OrderResultItem item : items) {
            String key = item.getTestName();
            int keyIndex = keys.indexOf(key);
            if (keyIndex < 0) {
                ArrayList<OrderResultItem> children = new ArrayList<>();
                children.add(item);
                keys.add(key);
                values.add(children);
            } else {
                ArrayList<OrderResultItem> children = values.get(keyIndex);
                children.add(item);
            }
        }
    }

    /**
     * Maps the entry to a 0..1 position on a scale 14 strokes wide, where a stroke is a quarter of
     * the reference range, refLo sits at stroke 5 and refHi at stroke 9. For example, with refLo 0
     * and refHi 4 the stroke is 1 and the scale runs from -5 to 9. An entry of 2 lands on stroke
     * 7, giving 7/14 = 0.5. An entry of 4.1 snaps to stroke 9, is then pushed to 10 because it is
     * not exactly refHi, and gives 10/14 ≈ 0.71.
     */
    private double marginCoef(OrderResultItem item) {
        double refLo = item.getDoubleRefLo();
        double refHi = item.getDoubleRefHi();
        double stroke = (refHi - refLo) / 4;
        double graphicsStartValue = refLo - 5 * stroke;
        double graphicsFinishValue = refHi + 5 * stroke;
        double entryOnGraphics = item.getEntry() - graphicsStartValue;
        // Snapping rounds up once the remainder exceeds 35% of a stroke for entries in the lower
        // half of the range, and 65% for entries in the upper half.
        double correctionCoef = item.getEntry() - refLo <= (refHi - refLo) * 0.5 ? 0.35 : 0.65;

        double residue = entryOnGraphics % stroke;
        if (residue > stroke * correctionCoef) {
            entryOnGraphics += (stroke - residue);
        } else {
            entryOnGraphics -= residue;
        }
        // A value that snapped onto the refLo mark but is not exactly refLo is moved one stroke to
        // the side it really lies on, so it never appears to sit on the bound.
        if ((int) (entryOnGraphics / stroke) == 5 && item.getEntry() != refLo) {
            entryOnGraphics = item.getEntry() > refLo ? entryOnGraphics + stroke : entryOnGraphics - stroke;
        }
        // The same adjustment is made around the refHi mark at stroke 9.
        if ((int) (entryOnGraphics / stroke) == 9 && item.getEntry() != refHi) {
            entryOnGraphics = item.getEntry() > refHi ? entryOnGraphics + stroke : entryOnGraphics - stroke;
        }
        // These two checks clamp the marker to strokes 1..13, keeping it off both ends of the
        // chart.
        if ((int) (entryOnGraphics / stroke) < 1) {
            entryOnGraphics = stroke;
        }
        if ((int) (entryOnGraphics / stroke) > 13) {
            entryOnGraphics = 13 * stroke;
        }
        // Dividing by the full span, which is 14 strokes, turns the stroke position into a
        // fraction of the chart width.
        entryOnGraphics /= graphicsFinishValue - graphicsStartValue;
        if (entryOnGraphics > 1) {
            entryOnGraphics = 1;
        }
        return entryOnGraphics;
    }
}
