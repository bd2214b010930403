/*
 * Shows a list of catalog folders and opens the analyses of a tapped folder through
 * CatalogAnalysesFragment. The folders come from a CatalogService request, or from the
 * saved-instance bundle, which lets a recreated fragment skip the request. Both the folder list
 * and the selected position are saved with the instance state. When the activity layout contains a
 * dual_pane view, the list uses single choice and the checked row follows currentPosition.
 */
package ru.zaldevel.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.briletec.server.data.JsResult;

import java.util.ArrayList;

import ru.zaldevel.R;
import ru.zaldevel.model.CatalogFolder;
import ru.zaldevel.model.CatalogFoldersArray;
import ru.zaldevel.screens.adapters.CatalogFoldersAdapter;
import ru.zaldevel.server.CatalogService;
import ru.zaldevel.server.HelixCallListener;

public class CatalogFoldersFragment extends ListFragment {

    private static final String KEY_CATALOG_FOLDERS = "catalogFolders";
    private static final String KEY_CURRENT_POSITION = "currentPosition";

    private CatalogFoldersAdapter adapter = null;
    private ArrayList<CatalogFolder> foldersList = null;
    private boolean dualPane = false;
    private int currentPosition = -1;

    /**
     * The loaded list is kept in foldersList even when the fragment is no longer added. In that
     * case setFolders builds no adapter, and the stored list is only shown after a later restore.
     */
    private HelixCallListener catalogFoldersLoadListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult data) {
            super.onSuccess(data);
            foldersList = data.getData(CatalogFoldersArray.class);
            setFolders();
        }
    };


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        catalogFoldersLoadListener.register(this);
        getListView().setDivider(null);
        getListView().setSelector(android.R.color.transparent);
        setListShownNoAnimation(true);
        dualPane = getActivity().findViewById(R.id.dual_pane) != null;
        if (savedInstanceState != null) {
            // The bundle holds the value that onSaveInstanceState put there. That value is null
            // when the folders had not loaded before the save, and then the request below is sent
            // again.
            foldersList = (ArrayList<CatalogFolder>) savedInstanceState.getSerializable(KEY_CATALOG_FOLDERS);
            currentPosition = savedInstanceState.getInt(KEY_CURRENT_POSITION);
        }
        if (foldersList == null) {
            CatalogService.getCatalogFolders(catalogFoldersLoadListener);
        } else {
            setFolders();
        }
        if (dualPane) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            if (currentPosition >= 0) {
                // The previous folder is reopened only in dual pane. After a restore nothing is
                // opened: the restored details stay.
                showAnalyses(currentPosition,savedInstanceState != null);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_CATALOG_FOLDERS, foldersList);
        outState.putInt(KEY_CURRENT_POSITION, currentPosition);
    }

    @Override
    public void onListItemClick(ListView listView, View selectedView, int position, long id) {
        showAnalyses(position,false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The checked row is restored only in dual pane, where single-choice mode is set. In
        // single pane no row is ever checked.
        if (dualPane && currentPosition >= 0) {
            getListView().setItemChecked(currentPosition, true);
        }
    }

    private void setFolders() {
        if (!isAdded())
            return;
        adapter = new CatalogFoldersAdapter(getActivity(), foldersList);
        setListAdapter(adapter);
    }

    /**
     * currentPosition is recorded before the details open, so that a later state save and onResume
     * check this row. The position must be valid for the current adapter.
     */
    private void showAnalyses(int position, boolean summaryVisible) {
        CatalogFolder folder = adapter.getItem(position);
        currentPosition = position;
        CatalogAnalysesFragment.newInstance(getFragmentManager(), dualPane, folder.getId(), folder.getDescription(), null,summaryVisible);
    }
}
