/*
 * Lists knowledge-base entries together with their synonyms and opens the chosen one in
 * KbItemFragment. The entry kind comes from setType: "Article" selects articles, and any other
 * value selects diseases. setType must therefore be called before onActivityCreated, which reads
 * type. setFilter passes text to the adapter's filter. setHxid queues an entry, by id, to open on
 * the next resume. In dual pane the list is single choice and currentPosition is restored, checked
 * and shown; category rows are never opened.
 */
package ru.zaldevel.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import ru.zaldevel.R;
import ru.zaldevel.model.KbArticle;
import ru.zaldevel.model.KbArticleSynonym;
import ru.zaldevel.screens.adapters.KbArticlesAdapter;

public class KbListFragment extends ListFragment {

    private static final String KEY_CURRENT_POSITION = "currentPosition";

    private KbArticlesAdapter adapter = null;
    private boolean dualPane = false;
    private int currentPosition = -1;
    private String hxid = null;
    private String type = null;

    /**
     * Valid only after onActivityCreated has created the adapter.
     */
    public void setFilter(String filterText) {
        adapter.getFilter().filter(filterText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(savedInstanceState != null){
            currentPosition = savedInstanceState.getInt(KEY_CURRENT_POSITION,0);
        }
        getListView().setFastScrollEnabled(true);
        getListView().setDivider(null);
        dualPane = (getActivity().findViewById(R.id.dual_pane) != null);
        if (dualPane) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // In dual pane with no saved position, the row at index 1 is preselected.
            if (currentPosition < 0){
                currentPosition = 1;
            }
        }
        ArrayList<KbArticle> data = type.equals("Article") ? KbArticle.getArticles() : KbArticle.getDiseases();
        ArrayList<KbArticleSynonym> synonyms = type.equals("Article") ? KbArticle.getArticleSynonyms() : KbArticle.getDiseaseSynonyms();
        adapter = new KbArticlesAdapter(getActivity(), data, synonyms);
        setListAdapter(adapter);
        // Only article lists open their selected entry automatically, and a hidden list leaves the
        // details pane alone.
        if (dualPane && !isHidden()) {
            if (type.equals("Article")){
                showDetails(currentPosition);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CURRENT_POSITION,currentPosition);
    }

    @Override
    public void onListItemClick(ListView parent, View view, int position, long id) {
        showDetails(position);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(isHidden()){
            return;
        }
        // The queued id is opened once and then cleared. currentPosition changes only when the id
        // matches a non-category row; otherwise the previous row is checked and scrolled to.
        if (!TextUtils.isEmpty(hxid)) {
            showDetails(hxid);
            getListView().setItemChecked(currentPosition, true);
            getListView().setSelection(currentPosition);
            hxid = null;
        } else if (dualPane && currentPosition >= 0) {
            getListView().setItemChecked(currentPosition, true);
        }
    }

    public void showCurrentItem() {
        if (dualPane && currentPosition >= 0) {
            getListView().setItemChecked(currentPosition, true);
            showDetails(currentPosition);
        }
    }

    private void showDetails(int index) {
        // An index beyond the current adapter count, for example after filtering has shrunk the
        // list, and a category row both leave currentPosition and the details unchanged.
        if (index >= adapter.getCount()) {
            return;
        }
        KbArticle item = adapter.getItem(index);
        if (item.isCategory()){
            return;
        }
        currentPosition = index;
        KbItemFragment.newInstance(this, dualPane, item.getHxid(), false);
    }


    private void showDetails(String hxId) {
        // Linear search in which the first row with a matching non-empty id wins. Rows without an
        // id are skipped.
        for (int i = 0; i < adapter.getCount(); i++){
            String hxid = adapter.getItem(i).getHxid();
            if (!TextUtils.isEmpty(hxid) && hxid.equals(hxId)) {
                showDetails(i);
                break;
            }
        }
    }

    public void setHxid(String hxid) {
        this.hxid = hxid;
    }

    public void setType(String type) {
        this.type = type;
    }
}
