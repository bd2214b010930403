package ru.zaldevel.screens.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import ru.zaldevel.R;
import ru.zaldevel.model.KbArticle;
import ru.zaldevel.model.KbArticleSynonym;

/**
 * Knowledge-base list with letter headers. The filter keeps the articles whose title or stored
 * synonym contains the text, under their headers. The lists passed in are the shared caches and
 * are never changed; the rows come from a copy.
 */
public class KbArticlesAdapter extends ArrayAdapter<KbArticle> {

    private static final int TYPE_CATEGORY = 0;
    private static final int TYPE_ARTICLE = 1;

    private final ArrayList<KbArticle> data;
    private final ArrayList<KbArticleSynonym> synonyms;

    /**
     * One instance, so filterings queued while typing are published in order.
     */
    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            ArrayList<KbArticle> result = new ArrayList<>();
            if (TextUtils.isEmpty(constraint)) {
                result.addAll(data);
            } else {
                String text = constraint.toString().toLowerCase(Locale.getDefault());
                HashSet<String> synonymHxids = new HashSet<>();
                for (KbArticleSynonym synonym : synonyms) {
                    if (synonym.getSynonym() != null && synonym.getSynonym().toLowerCase(Locale.getDefault()).contains(text)) {
                        synonymHxids.add(synonym.getHxid());
                    }
                }
                // A header is added only before the first match under it.
                KbArticle header = null;
                for (KbArticle item : data) {
                    if (item.isCategory()) {
                        header = item;
                    } else if (item.getName().toLowerCase(Locale.getDefault()).contains(text)
                            || synonymHxids.contains(item.getHxid())) {
                        if (header != null) {
                            result.add(header);
                            header = null;
                        }
                        result.add(item);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = result;
            results.count = result.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // clear and addAll work on the adapter's copy; one notification follows both.
            setNotifyOnChange(false);
            clear();
            addAll((ArrayList<KbArticle>) results.values);
            notifyDataSetChanged();
        }
    };

    public KbArticlesAdapter(Context context, ArrayList<KbArticle> data, ArrayList<KbArticleSynonym> synonyms) {
        super(context, -1, new ArrayList<>(data));
        this.data = data;
        this.synonyms = synonyms;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).isCategory() ? TYPE_CATEGORY : TYPE_ARTICLE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Headers cannot be clicked or checked.
     */
    @Override
    public boolean isEnabled(int position) {
        return !getItem(position).isCategory();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        KbArticle item = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    item.isCategory() ? R.layout.item_kb_category : R.layout.item_kb_article, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(item.getName());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }
}
