/*
 * Lists the catalog analyses of one folder, or the results of a text search, in a ListFragment.
 * newInstance removes the current details fragment and reuses it when it shows the same folder and
 * query; otherwise it builds a new one whose arguments hold the folder, the query and the
 * dual-pane flag. onActivityCreated shows items kept in saved state, or loads them, and the load
 * listener sorts them into a new adapter. Tapping a row opens CatalogAnalysisFragment for that
 * analysis.
 */
package ru.zaldevel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.briletec.server.data.JsResult;

import ru.zaldevel.R;
import ru.zaldevel.model.CatalogAnalysesArray;
import ru.zaldevel.model.CatalogAnalysis;
import ru.zaldevel.model.Settings;
import ru.zaldevel.screens.adapters.CatalogAnalysesAdapter;
import ru.zaldevel.server.CatalogService;
import ru.zaldevel.server.HelixCallListener;
import ru.zaldevel.server.SearchService;
import ru.zaldevel.utils.HelixUtils;

public class CatalogAnalysesFragment extends ListFragment {
    private static final String KEY_FOLDER = "folderId";
    private static final String KEY_ANALYSES = "analyses";
    private static final String KEY_DUAL_PANE = "dualPane";
    public static final String KEY_SEARCH_TEXT = "searchText";

    /**
     * Null until loaded; onSaveInstanceState keeps it across recreation.
     */
    private CatalogAnalysesArray items = null;
    private CatalogAnalysesAdapter adapter = null;

    /**
     * Bundle.getLong returns 0 when the key is missing.
     */
    private long getFolderId() { return getArguments().getLong(KEY_FOLDER); }

    private boolean isDualPane() {
        return getArguments().getBoolean(KEY_DUAL_PANE);
    }

    private String getQueryText() {
        return getArguments().getString(KEY_SEARCH_TEXT);
    }

    /**
     * Both folder and query must match, and TextUtils.equals treats two null queries as equal.
     * newInstance uses this to decide whether to reuse a fragment.
     */
    private boolean isSame(long folderId, String searchText) {
        return getFolderId() == folderId && TextUtils.equals(getQueryText(), searchText);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        catalogAnalysesLoadListener.register(this);

        getListView().setBackgroundColor(getResources().getColor(R.color.screen_bg));
        getListView().setDivider(null);
        getListView().setSelector(android.R.color.transparent);
        setListShownNoAnimation(true);

        // A reused instance can still hold loaded items in the field, and then no request is made.
        if (savedInstanceState != null) {
            items = (CatalogAnalysesArray) savedInstanceState.getSerializable(KEY_ANALYSES);
        }

        if (items == null) {
            // A non-empty query wins, and the folder id is ignored for the search.
            if (!TextUtils.isEmpty(getQueryText())) {
                SearchService.searchByCatalog(getArguments().getString(CatalogAnalysesFragment.KEY_SEARCH_TEXT), Settings.getInstance().getRegion(), catalogAnalysesLoadListener);
            } else {
                CatalogService.getCatalogItems(Settings.getInstance().getRegion(), getFolderId(), catalogAnalysesLoadListener);
            }
        } else {
            setList();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_ANALYSES, items);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        showAnalysis(position);
    }

    private HelixCallListener catalogAnalysesLoadListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult result) {
            super.onSuccess(result);

            items = result.getData(CatalogAnalysesArray.class);
            setList();
        }
    };

    private void setList() {
        // The response may arrive after the fragment is detached. The items are still stored, and
        // a later onActivityCreated shows them without reloading.
        if (!isAdded()) {
            return;
        }

        // Sorted in place before the adapter wraps the list.
        items.sort();
        adapter = new CatalogAnalysesAdapter(getActivity(), items);
        setListAdapter(adapter);
    }

    private void showAnalysis(int position) {
        CatalogAnalysis analysis = adapter.getItem(position);
        String title;
        // Falls back to the description when the item title is empty.
        if (!TextUtils.isEmpty(analysis.getItemTitle())) {
            title = analysis.getItemTitle();
        } else {
            title = analysis.getDescription();
        }
        CatalogAnalysisFragment.newInstance(this, isDualPane(), analysis.getHxid(), title);
    }

    public static CatalogAnalysesFragment newInstance(FragmentManager fm, boolean dualPane, long folderId, String title, String searchText, boolean summaryVisible) {
        // Returns null without touching the fragment manager, so callers must allow for null.
        if (summaryVisible) {
            return null;
        }

        CatalogAnalysesFragment f = null;
        Fragment oldFragment = fm.findFragmentById(R.id.details_container);

        // The old details fragment is always removed, even when it is reused; addDetailsFragment
        // below adds it back.
        if (oldFragment != null) HelixUtils.removeDetailsFragment(fm, oldFragment);

        if (oldFragment != null && oldFragment instanceof CatalogAnalysesFragment) {
            f = (CatalogAnalysesFragment) oldFragment;
        }

        // Example: the old fragment has folder 5 and a null query. A call for folder 5 with a null
        // query reuses it along with its loaded items, while folder 6 creates a new fragment.
        if (f == null || !f.isSame(folderId, searchText)) {
            f = new CatalogAnalysesFragment();

            Bundle args = new Bundle();
            args.putLong(KEY_FOLDER, folderId);
            args.putString(KEY_SEARCH_TEXT, searchText);
            args.putBoolean(KEY_DUAL_PANE, dualPane);

            f.setArguments(args);
        }

        // Uses the search text as the title when no title is given.
        HelixUtils.addDetailsFragment(fm, f, title == null ? searchText : title, dualPane, false);
        return f;
    }
}
