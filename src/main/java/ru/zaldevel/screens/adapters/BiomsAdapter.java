/*
 * Lists the sample types of one analysis, each row holding the sample title and two marker labels.
 * A marker is shown when that title appears in the info's not-mobile or self-collect title list.
 * Matching is by exact string, so a title that differs in case or spacing gets no marker.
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
import ru.zaldevel.model.CatalogAnalysisInfo;
import ru.zaldevel.model.CatalogBiom;

/**
 * Sample types of an analysis, each marked when it is not taken on a home visit or can be
 * collected by the patient.
 */
public class BiomsAdapter extends ArrayAdapter<CatalogBiom> {

    private final ArrayList<String> notMobileBioms;
    private final ArrayList<String> selfCollectBioms;

    public BiomsAdapter(Context context, CatalogAnalysisInfo info) {
        // The -1 layout id is never used, because getView inflates item_biom itself.
        super(context, -1, info.getBioms());
        notMobileBioms = info.getNotMobileBioms();
        selfCollectBioms = info.getSelfCollectBioms();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // The holder stored in the row's tag keeps the three views, so a recycled row skips
        // findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_biom, parent, false);
            holder = new Holder();
            holder.tvName = convertView.findViewById(R.id.tv_name);
            holder.tvNotMobile = convertView.findViewById(R.id.tv_not_mobile);
            holder.tvSelfCollect = convertView.findViewById(R.id.tv_self_collect);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        String title = getItem(position).getTitle();
        holder.tvName.setText(title);
        // Both markers are set on every bind, to either VISIBLE or GONE, because a recycled row
        // may still show the previous sample's markers.
        holder.tvNotMobile.setVisibility(notMobileBioms.contains(title) ? View.VISIBLE : View.GONE);
        holder.tvSelfCollect.setVisibility(selfCollectBioms.contains(title) ? View.VISIBLE : View.GONE);
        return convertView;
    }

    static class Holder {
        TextView tvName;
        TextView tvNotMobile;
        TextView tvSelfCollect;
    }
}
