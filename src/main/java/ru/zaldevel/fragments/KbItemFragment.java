/*
 * Shows one knowledge-base article, named by its hxid argument, in a WebView with four tab buttons
 * for the short, detailed, interpretation and additional texts. The article is read from local
 * storage, and a KbService request refreshes it only when it is marked as needing an update. On
 * error the listener falls back to the stored copy. A tapped link inside the page opens another
 * KbItemFragment for the id that follows "item" in the URL, through newInstance, which places
 * fragments in the details container. In single pane the activity's search bar is hidden while an
 * article is shown and shown again when the last one is destroyed.
 */
package ru.zaldevel.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.briletec.controls.AutoResizeTextView;
import com.briletec.server.data.JsResult;
import com.briletec.utils.UiHelper;

import ru.zaldevel.R;
import ru.zaldevel.model.KbArticle;
import ru.zaldevel.model.KbArticleDetails;
import ru.zaldevel.model.KbManager;
import ru.zaldevel.screens.KbActivity;
import ru.zaldevel.server.HelixCallListener;
import ru.zaldevel.server.KbService;
import ru.zaldevel.utils.HelixUtils;

public class KbItemFragment extends Fragment {

    private static final String KEY_HXID = "hxid";
    private static final String KEY_DUAL_PANE = "dualPane";
    private static final String KEY_CURRENT_TAB = "currentTab";

    private static final int MIN_URL_LENGTH = 6;

    private KbArticleDetails article = null;

    private LinearLayout llTabPanel;
    /**
     * The array index is the tab number that setActiveTab takes and that is saved as currentTab: 0
     * is short, 1 is details, 2 is interpretation and 3 is additional.
     */
    private AutoResizeTextView[] tabButtons = new AutoResizeTextView[4];
    private boolean dualPane = false;
    private View rootView = null;
    private WebView webView = null;
    private boolean isSearchVisible = true;
    /**
     * Set when onCreateView reuses the view kept from an earlier call. onActivityCreated then
     * leaves the displayed tab alone instead of choosing one.
     */
    private boolean isSavedState = false;
    private boolean isConnectionError = false;
    private int currentTab = 0;


    private HelixCallListener updateArticleListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult data) {
            super.onSuccess(data);
            // The update request is sent only when a stored article exists, so article is non-null
            // here and its type is carried into the refreshed copy.
            article = KbManager.updateArticle(data,getHxid(),article.getType());
            // The default tab depends on the panel. When the tab panel is shown, tab is 1 and
            // tab^1 is 0, which opens the short text. When the panel is hidden, tab is 0 and tab^1
            // is 1, which opens the details text.
            int tab = setTabPanel(article) ? 1 : 0;
            setActiveTab(tab^1);
        }

        @Override
        public void onError(JsResult data) {
            super.onError(data);
            // Only a "ConnectionError" status switches the empty-article message from no_data to
            // download_break.
            if ("ConnectionError".equals(data.getStatus())){
                isConnectionError = true;
            }
            KbArticleDetails details = KbArticleDetails.loadDetails(getHxid());
            // The stored copy is used only when all four texts are present. Otherwise article
            // becomes null and setActiveTab shows the message instead of content.
            if((details.getInfo() != null) && (details.getShortInfo() != null)  &&   (details.getInterpretationInfo() != null) &&  (details.getAdditionalInfo()) != null){
                article = details;
            }else {
                article = null;
            }
            int tab = setTabPanel(article) ? 1 : 0;
            setActiveTab(tab^1);
        }
    };

    private String getHxid() {
        return getArguments().getString(KEY_HXID);
    }

    private boolean isDualPane() {
        return getArguments().getBoolean(KEY_DUAL_PANE);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onCreateView can run again for the same instance. The old root view is then detached
        // from its previous parent and returned, so the WebView and tab buttons keep their state.
        isSavedState = rootView != null;
        if (isSavedState){
            ((ViewGroup)rootView.getParent()).removeView(rootView);
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_kb_item,container,false);
        tabButtons[0] = rootView.findViewById(R.id.btn_short);
        tabButtons[1] = rootView.findViewById(R.id.btn_details);
        tabButtons[2] = rootView.findViewById(R.id.btn_int);
        tabButtons[3] = rootView.findViewById(R.id.btn_add);
        llTabPanel = rootView.findViewById(R.id.ll_tab_panel);
        llTabPanel.setVisibility(View.GONE);
        for (int i=0; i<tabButtons.length;i++){
            final int index = i;
            tabButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setActiveTab(index);
                }
            });
        }
        webView = rootView.findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.length() < MIN_URL_LENGTH){
                    return true;
                }
                String hxid = parseUrl(url);
                if (hxid == null){
                    return true;
                }
                // Because addToStack is false, newInstance removes the current details fragment
                // before adding the new one.
                KbItemFragment.newInstance(KbItemFragment.this, isDualPane(), hxid, false);
                return true;
            }
        });
        UiHelper.hideKeyboard(getActivity());
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag makes the search bar be hidden only once per instance, not on every resume.
        if (!dualPane && isSearchVisible) {
            isSearchVisible = false;
            ((KbActivity)getActivity()).setSearchVisible(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A back stack count of zero means no further article lies beneath this one, so the search
        // bar comes back.
        if (!dualPane && getFragmentManager().getBackStackEntryCount() == 0) {
            ((KbActivity)getActivity()).setSearchVisible(true);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dualPane = getActivity().findViewById(R.id.dual_pane) != null;

        article = KbArticleDetails.loadDetails(getHxid());
        // Only a stored article that needs an update triggers a request, and the listener then
        // picks the tab. A missing article falls through to the no-data message.
        if (article != null && article.getNeedUpdate()) {
            updateArticleListener.register(this);
            KbService.getKbItemInfo(getHxid(),updateArticleListener);
        }else{
            int tab = setTabPanel(article) ? 1 : 0;
            // A restored state selects the saved tab. A reused view keeps what its WebView already
            // shows. Otherwise the default tab is picked the same way as in the listener.
            if (savedInstanceState != null) {
                setActiveTab(savedInstanceState.getInt(KEY_CURRENT_TAB));
            }else if (!isSavedState){
                setActiveTab(tab^1);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CURRENT_TAB,currentTab);
    }

    /**
     * Shows the tab panel for every article type except "Disease". With no article, an hxid
     * containing "-" decides that tabs are shown. Returns whether the panel is visible.
     */
    private boolean setTabPanel(KbArticleDetails article) {

        boolean show;
        if (article != null){
            show = !article.getType().equals("Disease");
        }else {
            show = getHxid().contains("-");
        }
        llTabPanel.setVisibility(show ? View.VISIBLE : View.GONE);
        return show;
    }


    private void setActiveTab(int tab) {
        for (int i = 0; i < tabButtons.length; i++) {
            tabButtons[i].setSelected(i == tab);
        }
        // Without an article the buttons still change selection, but currentTab is left unchanged
        // and a message is shown.
        if (article == null){
            showInfo(isConnectionError ? getString(R.string.download_break) : getString(R.string.no_data));
            return;
        }
        String info = "";
        switch (tab) {
            case 0:
                info = article.getShortInfo();
                break;
            case 1:
                info = article.getInfo();
                break;
            case 2:
                info = article.getInterpretationInfo();
                break;
            case 3:
                info = article.getAdditionalInfo();
                break;
        }
        showInfo(info);
        currentTab = tab;
    }

    private void showInfo(String info) {
        String body = "<html><head></head><body>" + info + "</body></html>";
        // Scrolls back to the top so each newly shown text starts at its beginning.
        webView.scrollTo(0, 0);
        // Relative links in the text resolve against this base URL before shouldOverrideUrlLoading
        // receives them.
        webView.loadDataWithBaseURL("http://info", body, "text/html", "utf-8", null);
    }

    // Null when the link names no article after its "item" marker.
    private String parseUrl(String url){
        int index = url.toLowerCase().indexOf("item");
        return index < 0 || index + 5 >= url.length() ? null : url.substring(index+5,url.length());
    }

    /**
     * Finds the fragment in details_container and removes it first unless addToStack is set. A new
     * fragment is created unless the current one already shows the same hxid, in which case that
     * instance is added again and reuses its kept view. The add is posted to a Handler on the
     * calling thread, so it runs on a later pass of that thread's message loop, and the returned
     * fragment is not yet attached.
     */
    public static KbItemFragment newInstance(final Fragment fragment, final boolean dualPane, String hxid, final boolean addToStack) {
        final FragmentManager fm = fragment.getFragmentManager();
        KbItemFragment item = (KbItemFragment) fm.findFragmentById(R.id.details_container);
        if (item != null && !addToStack) {
            HelixUtils.removeDetailsFragment(fm, item);
        }
        if (item == null || !item.getHxid().equals(hxid)){
            item = new KbItemFragment();
            Bundle bundle = new Bundle();
            bundle.putString(KEY_HXID, hxid);
            bundle.putBoolean(KEY_DUAL_PANE, dualPane);
            item.setArguments(bundle);
        }
        final String title = KbArticle.loadName(hxid);
        final KbItemFragment finalItem = item;
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                HelixUtils.addDetailsFragment(fm, finalItem, title, dualPane,addToStack, false);
            }
        });
        return item;
    }
}
