/*
 * Lists pre-order analyses, each of which may carry rules for choosing a biomaterial. A row's
 * button shows the description of the first selected rule, or a prompt when none is selected.
 * biomsSelectCount counts analyses that have rules but no selection; the constructor computes it
 * and setBiom lowers it on a first selection. Click listeners find their row through tags: the
 * biomaterial button carries the hxid and the remove button carries the position.
 */
package ru.zaldevel.screens.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zaldevel.R;
import ru.zaldevel.model.CatalogRule;
import ru.zaldevel.model.PreOrderItem;

public class PreOrderItemsAdapter extends ArrayAdapter<PreOrderItem> {

    /**
     * The number of analyses still waiting for a biomaterial choice.
     */
    private int biomsSelectCount = 0;
    private View.OnClickListener biomClickListener = null;
    private View.OnClickListener removeClickListener = null;

    private class Holder {
        TextView tvTitle;
        TextView tvHxid;
        TextView tvPrice;
        Button btnShowBioms;
        ImageButton btnRemoveAnalysis;
        View vSupport;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_pre_order_analysis, parent, false);
            holder = new Holder();
            holder.tvTitle = convertView.findViewById(R.id.tv_title);
            holder.btnShowBioms = convertView.findViewById(R.id.tv_show_bioms);
            // Attached only when a row is inflated, so setBiomClickListener has to be called
            // before rows are first built; reused rows keep the old listener.
            holder.btnShowBioms.setOnClickListener(biomClickListener);
            holder.tvHxid = convertView.findViewById(R.id.tv_number);
            holder.tvPrice = convertView.findViewById(R.id.tv_price);
            holder.vSupport = convertView.findViewById(R.id.v_support);
            holder.btnRemoveAnalysis = convertView.findViewById(R.id.btn_remove_analysis);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        PreOrderItem item = getItem(position);
        holder.tvTitle.setText(item.getTitle());
        holder.tvHxid.setText("[" + item.getHxid() + "]");
        holder.tvPrice.setText(item.getPrice() + " " + getContext().getString(R.string.ruble));
        // The hxid tag lets the single shared listener tell which analysis was clicked.
        holder.btnShowBioms.setTag(item.getHxid());
        holder.btnShowBioms.setText(getCurrentBiom(item.getRules()));
        holder.btnShowBioms.setVisibility(item.getRules().isEmpty() ? View.GONE : View.VISIBLE);
        // Using INVISIBLE rather than GONE keeps this spacer's room when the biomaterial button is
        // shown.
        holder.vSupport.setVisibility(item.getRules().size() > 0? View.INVISIBLE : View.GONE);

        // The remove button is set up only when a listener exists; otherwise it keeps the state it
        // has in the layout.
        if (removeClickListener != null) {
            holder.btnRemoveAnalysis.setTag(position);
            holder.btnRemoveAnalysis.setOnClickListener(removeClickListener);
            holder.btnRemoveAnalysis.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    public PreOrderItemsAdapter(Context context, ArrayList<PreOrderItem> items) {
        super(context, -1, items);
        // подсчитать число анализов без выбора биоматериала
        for (PreOrderItem item : items) {
            // Analyses without rules need no choice and are not counted.
            if (item.getRules().size() > 0) {
                boolean isSelected = false;
                for (CatalogRule rule : item.getRules()) {
                    if (rule.isSelected()) {
                        isSelected = true;
                    }
                }
                if (!isSelected) {
                    biomsSelectCount++;
                }
            }
        }
    }

    /**
     * Selects the rule whose description matches and deselects all the others; if no rule matches,
     * every rule ends up deselected. The count drops only when no rule was selected before the
     * call. For example, 3 rules with none selected gives unselectedRules 3, which equals the
     * size, so the count decreases; a later change leaves only 2 unselected, so the count stays
     * the same.
     */
    public void setBiom(String hxid, String description) {
        PreOrderItem item = getItemByHxid(hxid);
        if (item == null) {
            return;
        }
        int unselectedRules = 0;
        for (CatalogRule rule : item.getRules()) {
            if (!rule.isSelected()) {
                unselectedRules++;
            }
            rule.setSelected(rule.getDescription().equals(description));
        }
        if (item.getRules().size() == unselectedRules) {
            biomsSelectCount--;
        }
    }

    /**
     * Returns an empty list when no analysis has this hxid.
     */
    public ArrayList<String> getBiomsByHxid(String hxid) {
        ArrayList<String> biomsList = new ArrayList<>();
        PreOrderItem item = getItemByHxid(hxid);
        if (item == null) {
            return biomsList;
        }
        for (CatalogRule rule : item.getRules()) {
            biomsList.add(rule.getDescription());
        }
        return biomsList;
    }

    /**
     * Returns the first rule with this description, or null when the hxid or the description is
     * not found.
     */
    public CatalogRule getRule(String hxid, String description) {
        PreOrderItem item = getItemByHxid(hxid);
        if (item == null) {
            return null;
        }
        for (CatalogRule rule : item.getRules()) {
            if (rule.getDescription().equals(description)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * A linear scan that returns the first item with this hxid, or null.
     */
    public PreOrderItem getItemByHxid(String hxid) {
        PreOrderItem item;
        for (int i = 0; i < getCount(); i++) {
            item = getItem(i);
            if (item.getHxid().equals(hxid)) {
                return item;
            }
        }
        return null;
    }

    public int getBiomsSelectCount() {
        return biomsSelectCount;
    }

    public void setBiomClickListener(View.OnClickListener biomClickListener) {
        this.biomClickListener = biomClickListener;
    }

    public void setRemoveClickListener(View.OnClickListener removeClickListener) {
        this.removeClickListener = removeClickListener;
    }

    /**
     * The first selected rule wins; with none selected, the prompt string is returned.
     */
    private String getCurrentBiom(ArrayList<CatalogRule> rules) {
        for (CatalogRule rule : rules) {
            if (rule.isSelected()) return rule.getDescription();
        }
        return getContext().getResources().getString(R.string.choose_biom_type);
    }
}
