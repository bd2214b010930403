/*
 * Shows one service card's operations as an endless list, fetching pages of LIMIT entries from
 * CardService whenever the list is scrolled to its end. The scroll listener and the response
 * listener share isLoading, isEmpty and offset. isLoading blocks overlapping requests, isEmpty
 * stops paging once the server has nothing more, and offset is where the next page starts. These
 * three values and the loaded items are kept across recreation through the saved state.
 */
package ru.zaldevel.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.widget.AbsListView;

import com.briletec.server.data.JsResult;

import java.util.ArrayList;

import ru.zaldevel.model.CardHistory;
import ru.zaldevel.model.CardOperation;
import ru.zaldevel.model.Settings;
import ru.zaldevel.screens.adapters.CardHistoryAdapter;
import ru.zaldevel.server.CardService;
import ru.zaldevel.server.HelixCallListener;
import ru.zaldevel.utils.HelixUtils;

public class CardHistoryFragment extends ListFragment {
    private static final String KEY_CARD_HISTORY = "cardHistory";
    private static final String KEY_OFFSET = "offset";
    private static final String KEY_IS_EMPTY = "isEmpty";
    private static final String KEY_CARD = "card";
    private static final int LIMIT = 20;
    private ArrayList<CardOperation> cardOperation = null;
    private CardHistoryAdapter adapter = null;
    /**
     * Starts true so that scroll callbacks arriving before the adapter is attached in
     * onActivityCreated cannot send a request.
     */
    private boolean isLoading = true;
    private boolean isEmpty = false;
    private int offset = 0;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getOperationByCardListener.register(this);

        getListView().setDivider(null);
        getListView().setSelector(android.R.color.transparent);
        setListShownNoAnimation(true);

        getListView().setOnScrollListener(onScrollListener);

        if (savedInstanceState != null) {
            isEmpty = savedInstanceState.getBoolean(KEY_IS_EMPTY);
            offset = savedInstanceState.getInt(KEY_OFFSET);
            // Restoring offset and isEmpty lets paging carry on where it stopped instead of
            // starting again from zero.
            cardOperation = (ArrayList<CardOperation>) savedInstanceState.getSerializable(KEY_CARD_HISTORY);
        }

        if (cardOperation != null) {
            adapter = new CardHistoryAdapter(getActivity(), cardOperation);
        } else {
            adapter = new CardHistoryAdapter(getActivity(), new ArrayList<CardOperation>());
        }

        getListView().setAdapter(adapter);
        isLoading = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_IS_EMPTY, isEmpty);
        outState.putInt(KEY_OFFSET, offset);
        // Saves the adapter's items rather than cardOperation, so pages loaded after creation are
        // kept too.
        outState.putSerializable(KEY_CARD_HISTORY, adapter.getItems());
    }

    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView absListView, int first,
                             int visible, int total) {
            // An empty list also passes this test, since 0 + 0 == 0, so the first page can be
            // requested without the user scrolling.
            if ((first + visible) == total) {
                if (!isLoading) {
                    if (!isEmpty) {
                        isLoading = true;
                        CardService.getOperationByCard(getServiceCardCode(), null, null, offset, LIMIT,
                                Settings.getInstance().getUserId(), getOperationByCardListener);
                    }
                }
            }
        }
    };

    private HelixCallListener getOperationByCardListener = new HelixCallListener() {
        @Override
        public void onSuccess(final JsResult response) {
            super.onSuccess(response);
            CardHistory cardHistory = response.getData(CardHistory.class);
            for (CardOperation operation : cardHistory.getPageContent()) {
                adapter.add(operation);
            }

            // Paging ends when a page is short or when the list holds the server's total. Example:
            // with a total of 45 and pages of 20, 20 and 5, the third page is short, so isEmpty
            // turns true with 45 rows shown.
            if ((cardHistory.getPageContent().size() < LIMIT) ||
                    (adapter.getCount() == cardHistory.getTotal())) {
                isEmpty = true;
            }
            isLoading = false;
            // Offset grows by LIMIT even when the page was shorter, giving 0, 20, 40 over three
            // loads.
            offset = offset + LIMIT;
        }

        // A failed page is asked for again at the next scroll to the end.
        @Override
        protected void processError(JsResult response) {
            super.processError(response);
            isLoading = false;
        }
    };

    private String getServiceCardCode() {
        // Reads the code that newInstance put into the arguments; a fragment built any other way
        // has no arguments here.
        return getArguments().getString(KEY_CARD);
    }

    public static CardHistoryFragment newInstance(FragmentManager manager, String title, String cardCode) {
        CardHistoryFragment fragment = new CardHistoryFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_CARD, cardCode);
        fragment.setArguments(bundle);
        HelixUtils.addDetailsFragment(manager, fragment, title, false, true);

        return fragment;
    }
}
