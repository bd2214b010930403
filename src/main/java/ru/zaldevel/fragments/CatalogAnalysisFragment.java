/*
 * Shows the catalog page for one analysis, identified by the hxid argument, and lets a logged-in
 * user add it to the pre-order basket. onActivityCreated reads the id and registers every server
 * callback. It then either restores a saved CatalogAnalysisInfo or calls loadInfo, which sends
 * independent CatalogService and PreOrderService requests. Each callback writes its piece into the
 * shared info object and redraws through setInfo or initPurchaseButton, so sections appear as
 * their data arrives, in whatever order. A successful add also makes the sibling basket fragment
 * reload its totals.
 */
package ru.zaldevel.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briletec.controls.LinearListView;
import com.briletec.server.data.JsResult;

import java.util.ArrayList;

import ru.zaldevel.R;
import ru.zaldevel.model.CatalogAnalysisInfo;
import ru.zaldevel.model.CatalogBiomsArray;
import ru.zaldevel.model.KbArticle;
import ru.zaldevel.model.PreOrderItem;
import ru.zaldevel.model.PreOrderItemsArray;
import ru.zaldevel.model.Settings;
import ru.zaldevel.model.StringArray;
import ru.zaldevel.screens.KbActivity;
import ru.zaldevel.screens.LoginActivity;
import ru.zaldevel.screens.adapters.BiomsAdapter;
import ru.zaldevel.screens.adapters.SimpleStringAdapter;
import ru.zaldevel.server.CatalogService;
import ru.zaldevel.server.HelixCallListener;
import ru.zaldevel.server.PreOrderService;
import ru.zaldevel.utils.HelixUtils;

/**
 * Страница анализа в каталоге.
 */
public class CatalogAnalysisFragment extends Fragment {

  private static final String KEY_HXID = "hxid";
  private static final String KEY_INFO = "info";
  private static final String BULLET = "\u00b7 ";
  private static final String HXID_TITLE_FORMAT = "[%s] ";
  private static final float LIST_TEXT_SIZE = 16;
  /**
   * Written as the cost once the analysis is added. initPurchaseButton checks isInsideBasket
   * before the cost, so the add button is not shown again.
   */
  private static final int NO_COST = -1;

  /**
   * Static, so it is shared by every instance. setUpdateRequired sets it, and the next onResume of
   * an instance clears it and reloads all data.
   */
  private static boolean isUpdateRequired = false;

  private LinearLayout llPerfTime = null;
  private LinearLayout llRusSyns = null;
  private LinearLayout llEngSyns = null;
  private LinearLayout llPreparations = null;
  private LinearLayout llBioms = null;

  private TextView tvAnalysisTitle = null;
  private TextView tvPerfTime = null;
  private LinearListView lvRusSyns = null;
  private LinearListView lvEngSyns = null;
  private LinearListView lvPreps = null;
  private LinearListView lvBioMaterials = null;
  private Button btnAdd = null;
  private Button btnLogin = null;
  private Button btnShowInHelix = null;
  private TextView tvAnalysisIsAdded = null;

  private String hxid = null;
  private CatalogAnalysisInfo info = null;
  private Settings settings = null;

  private View.OnClickListener loginClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      Intent intent = new Intent(getActivity(), LoginActivity.class);
      // With this flag, an existing LoginActivity in the task is brought to the front instead of a
      // second one being started.
      intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      getActivity().startActivity(intent);
    }
  };

  private View.OnClickListener addClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // The request uses the user's region and id from Settings. The screen changes only in
      // preOrderItemLoadListener, after the server reports success.
      PreOrderService.preOrderItem(hxid, settings.getRegion(), settings.getUserId(), preOrderItemLoadListener);
    }
  };

  private View.OnClickListener showHelixItemClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // Ignores clicks until info has been restored or created in onActivityCreated.
      if (info == null) return;
      Intent intent = new Intent(getActivity(), KbActivity.class);
      intent.putExtra(KEY_HXID, hxid);
      intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      getActivity().startActivity(intent);
      // Finishes the hosting activity after starting KbActivity, so Back from the knowledge-base
      // screen does not return to this catalog page.
      getActivity().finish();
    }
  };

  /**
   * Handles success of the add request. It expects a CatalogBasketFragment under R.id.fr_basket in
   * the same FragmentManager and tells it to reload its totals before the local state is changed.
   */
  private HelixCallListener preOrderItemLoadListener = new HelixCallListener() {
    @Override
    public void onSuccess(JsResult result) {
      super.onSuccess(result);

      ((CatalogBasketFragment)getFragmentManager().findFragmentById(R.id.fr_basket)).updateValues();

      // Updates the info and toggles the two views directly instead of calling initPurchaseButton.
      // The result is the same: the "added" label shows and the add button is hidden.
      info.setAnalysisCost(NO_COST);
      info.setInsideBasket(true);
      btnAdd.setVisibility(View.GONE);
      tvAnalysisIsAdded.setVisibility(View.VISIBLE);
    }
  };

  /**
   * Only the title view depends on this response, so it redraws just the title and not the whole
   * page through setInfo.
   */
  private HelixCallListener analysisTitleLoadListener = new HelixCallListener() {
    @Override
    public void onSuccess(JsResult result) {
      super.onSuccess(result);
      String title = result.getData(String.class);
      info.setAnalysisTitle(title);
      setAnalysisTitle();
    }
  };
  /**
   * This callback and the list callbacks after it each call setInfo, which redraws every section
   * from info. Sections whose data has not arrived yet stay untouched.
   */
  private HelixCallListener perfTimeLoadListener = new HelixCallListener() {
    @Override
    public void onSuccess(JsResult result) {
      super.onSuccess(result);
      String time = result.getData(String.class);
      info.setPerfTime(time);
      setInfo();
    }
  };
  private HelixCallListener rusSynsLoadListener = new HelixCallListener() {
    @Override
    public void onSuccess(JsResult result) {
      super.onSuccess(result);
      ArrayList<String> syns = result.getData(StringArray.class);
      info.setRusSyns(syns);
      setInfo();
    }
  };
  private HelixCallListener engSynsLoadListener = new HelixCallListener() {
    @Override
    public void onSuccess(JsResult result) {
      super.onSuccess(result);
      ArrayList<String> syns = result.getData(StringArray.class);
      info.setEngSyns(syns);
      setInfo();
    }
  };
  private HelixCallListener prepsLoadListener = new HelixCallListener() {
    @Override
    public void onSuccess(JsResult result) {
      super.onSuccess(result);
      ArrayList<String> preps = result.getData(StringArray.class);
      info.setPreps(preps);
      setInfo();
    }
  };
  private HelixCallListener notMobileBiomsLoadListener = new HelixCallListener() {
    @Override
    public void onSuccess(JsResult result) {
      super.onSuccess(result);
      ArrayList<String> biomsList = result.getData(StringArray.class);
      info.setNotMobileBioms(biomsList);
      setInfo();
    }
  };
  private HelixCallListener selfCollectBiomsLoadListener = new HelixCallListener() {
    @Override
    public void onSuccess(JsResult result) {
      super.onSuccess(result);
      ArrayList<String> biomsList = result.getData(StringArray.class);
      info.setSelfCollectBioms(biomsList);
      setInfo();
    }
  };
  private HelixCallListener biomsLoadListener = new HelixCallListener() {
    @Override
    public void onSuccess(JsResult result) {
      super.onSuccess(result);
      // CatalogBiomsArray is read into a raw ArrayList and passed to setBioms as it is.
      ArrayList biomsList = result.getData(CatalogBiomsArray.class);
      info.setBioms(biomsList);
      setInfo();
    }
  };
  private HelixCallListener priceLoadListener = new HelixCallListener() {
    @Override
    public void onSuccess(JsResult result) {
      super.onSuccess(result);
      int cost = result.getData(Integer.class);
      info.setAnalysisCost(cost);
      // The price may come after every other response, so the purchase control is redrawn here.
      initPurchaseButton();
    }
  };

  /**
   * First step of the basket check: the pre-order id is used to fetch its item list, which is then
   * searched for this hxid.
   */
  private HelixCallListener preOrderIdLoadListener = new HelixCallListener() {
    @Override
    public void onSuccess(JsResult result) {
      super.onSuccess(result);
      int id = result.getData(Integer.class);
      PreOrderService.getPreOrderItemsList(id, preOrderItemsLoadListener);
    }
  };
  private HelixCallListener preOrderItemsLoadListener = new HelixCallListener() {
    @Override
    public void onSuccess(JsResult result) {
      super.onSuccess(result);
      ArrayList<PreOrderItem> items = result.getData(PreOrderItemsArray.class);
      checkIsInBasket(items);
      // Redraws only when a price is already known. If the price comes later, priceLoadListener
      // redraws with the basket flag already set.
      if (info.hasCost()) initPurchaseButton();
    }
  };

  /**
   * Requires arguments set as in newInstance. A fragment built without them has no arguments
   * Bundle to read.
   */
  public String getHxid() {
    return getArguments().getString(KEY_HXID);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_catalog_analysis, container, false);

    llPerfTime = view.findViewById(R.id.ll_perf_time);
    llRusSyns = view.findViewById(R.id.ll_rus_syns);
    llEngSyns = view.findViewById(R.id.ll_eng_syns);
    llPreparations = view.findViewById(R.id.ll_preparations);
    llBioms = view.findViewById(R.id.ll_biomaterials);

    tvAnalysisTitle = view.findViewById(R.id.tv_analysis_title);
    tvPerfTime = view.findViewById(R.id.tv_perf_time);
    lvRusSyns = view.findViewById(R.id.lv_rus_syns);
    lvEngSyns = view.findViewById(R.id.lv_eng_syns);
    lvPreps = view.findViewById(R.id.lv_preparations);
    lvBioMaterials = view.findViewById(R.id.lv_biomaterials);
    btnAdd = view.findViewById(R.id.btn_add);
    btnLogin = view.findViewById(R.id.btn_not_logged);
    btnShowInHelix = view.findViewById(R.id.btn_show_in_helix);
    tvAnalysisIsAdded = view.findViewById(R.id.tv_analysis_is_added);

    btnAdd.setOnClickListener(addClickListener);
    btnLogin.setOnClickListener(loginClickListener);
    btnShowInHelix.setOnClickListener(showHelixItemClickListener);

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // hxid and settings must be set before loadInfo or any click handler runs, because every
    // request reads them.
    hxid = getHxid();
    settings = Settings.getInstance();

    // Every callback is registered before loadInfo or a click can send a request through it.
    analysisTitleLoadListener.register(this);
    perfTimeLoadListener.register(this);
    rusSynsLoadListener.register(this);
    engSynsLoadListener.register(this);
    prepsLoadListener.register(this);
    biomsLoadListener.register(this);
    notMobileBiomsLoadListener.register(this);
    selfCollectBiomsLoadListener.register(this);

    preOrderIdLoadListener.register(this);
    preOrderItemsLoadListener.register(this);
    priceLoadListener.register(this);
    preOrderItemLoadListener.register(this);

    // Restores the object written in onSaveInstanceState. On first creation savedInstanceState is
    // null, info stays null, and loadInfo runs below.
    if (savedInstanceState != null)
      info = (CatalogAnalysisInfo)savedInstanceState.get(KEY_INFO);

    // Runs before info exists. With no user id it shows the login button. With a user id it hides
    // all three controls and returns early on the null info.
    initPurchaseButton();

    if (info == null) loadInfo();
    else setInfo();
  }

  @Override
  public void onResume() {
    super.onResume();
    initPurchaseButton();


    // The flag is cleared before the reload, so later resumes do not fetch again until
    // setUpdateRequired is called once more.
    if (isUpdateRequired) {
      isUpdateRequired = false;
      loadInfo();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable(KEY_INFO, info);
  }

  private void loadInfo() {
    // Replaces any earlier info, so a reload starts from empty data. All callbacks below write
    // into this new object.
    info = new CatalogAnalysisInfo();

    CatalogService.getCatalogItemPerfTime(hxid, Settings.getInstance().getRegion(), perfTimeLoadListener);
    CatalogService.getCatalogItemTitle(hxid, analysisTitleLoadListener);
    CatalogService.getCatalogItemRusSynonyms(hxid, rusSynsLoadListener);
    CatalogService.getCatalogItemEngSynonyms(hxid, engSynsLoadListener);
    CatalogService.getCatalogItemPreparationsTitles(hxid, Settings.getInstance().getRegion(), prepsLoadListener);
    // If the new info already holds both reference lists, biomaterials are drawn at once.
    // Otherwise only the empty lists are requested.
    if (info.getNotMobileBioms().size() != 0 && info.getSelfCollectBioms().size() != 0)
      setBioms();
    else {
      if (info.getNotMobileBioms().size() == 0) CatalogService.getNotMobileServiceBioms(notMobileBiomsLoadListener);
      if (info.getSelfCollectBioms().size() == 0) CatalogService.getSelfCollectBioms(selfCollectBiomsLoadListener);
    }
    // The analysis's own sample types are requested every time. setBioms shows the section only
    // when these and both reference lists are non-empty.
    CatalogService.getCatalogItemSampleTypes(hxid, settings.getRegion(), biomsLoadListener);

    CatalogService.getCatalogItemPrice(hxid, settings.getRegion(), priceLoadListener);

    // Without a user id the basket check is skipped, and isInsideBasket keeps whatever value the
    // new info starts with.
    if (TextUtils.isEmpty(settings.getUserId())) return;
    PreOrderService.getPreOrderId(settings.getUserId(), preOrderIdLoadListener);
  }

  private void setAnalysisTitle() {
    // For example, hxid "123" and title " Glucose " produce "[123] Glucose".
    if (!TextUtils.isEmpty(info.getAnalysisTitle()))
      tvAnalysisTitle.setText(String.format(HXID_TITLE_FORMAT, hxid) + info.getAnalysisTitle().trim());
  }

  private void setPerfTime() {
    // This section is only ever made visible here, never hidden, so once shown it stays shown
    // through later reloads.
    if (!TextUtils.isEmpty(info.getPerfTime())) {
      tvPerfTime.setText(info.getPerfTime());
      llPerfTime.setVisibility(View.VISIBLE);
    }
  }

  private void setRusSyns() {
    // A new adapter is built on every setInfo call, so the list is rebuilt each time any response
    // arrives.
    if (!info.getRusSyns().isEmpty()) {
      SimpleStringAdapter adapter = new SimpleStringAdapter(getActivity(), info.getRusSyns());
      adapter.setTextSize(LIST_TEXT_SIZE);
      adapter.setTextColor(getResources().getColor(R.color.dark_text));
      lvRusSyns.setAdapter(adapter);
      llRusSyns.setVisibility(View.VISIBLE);
    }
  }

  private void setEngSyns() {
    if (!info.getEngSyns().isEmpty()) {
      SimpleStringAdapter adapter = new SimpleStringAdapter(getActivity(), info.getEngSyns());
      adapter.setTextSize(LIST_TEXT_SIZE);
      adapter.setTextColor(getResources().getColor(R.color.dark_text));
      lvEngSyns.setAdapter(adapter);
      llEngSyns.setVisibility(View.VISIBLE);
    }
  }

  private void setPreps() {
    if (!info.getPreps().isEmpty()) {
      ArrayList<String> list = new ArrayList<String>();
      // Each entry gets the BULLET prefix, so "Aspirin" becomes "· Aspirin".
      for (String prep : info.getPreps())
        list.add(BULLET + prep);
      SimpleStringAdapter adapter = new SimpleStringAdapter(getActivity(), list);
      adapter.setTextSize(LIST_TEXT_SIZE);
      adapter.setTextColor(getResources().getColor(R.color.dark_text));
      lvPreps.setAdapter(adapter);
      llPreparations.setVisibility(View.VISIBLE);
    }
  }

  private void setInfo() {
    // The knowledge-base button is shown only when KbArticle has a name for this hxid. This is
    // checked again on every redraw.
    if (KbArticle.loadName(hxid) != null)
      btnShowInHelix.setVisibility(View.VISIBLE);
    else
      btnShowInHelix.setVisibility(View.GONE);
    setAnalysisTitle();
    setPerfTime();
    setRusSyns();
    setEngSyns();
    setPreps();
    setBioms();

    initPurchaseButton();
  }

  private void setBioms() {
    if (info.getNotMobileBioms().size() != 0 &&
        info.getSelfCollectBioms().size() != 0 &&
        info.getBioms().size() != 0) {
      // The adapter receives the whole info object, not a single list.
      BiomsAdapter adapter = new BiomsAdapter(getActivity(), info);
      lvBioMaterials.setAdapter(adapter);
      llBioms.setVisibility(View.VISIBLE);
    }
  }

  private void checkIsInBasket(ArrayList<PreOrderItem> items) {
    for (PreOrderItem item : items) {
      // Stops at the first match. The flag is only ever set here, never cleared.
      if (item.getHxid().equals(hxid)) {
        info.setInsideBasket(true);
        break;
      }
    }
  }

  private void initPurchaseButton() {
    // Hides all three controls, then shows at most one: the login button without a user id, the
    // "added" label when the analysis is in the basket, or the add button when a price is known.
    // With none of these, nothing is shown.
    resetAllButtons();
    if (TextUtils.isEmpty(settings.getUserId()))
      btnLogin.setVisibility(View.VISIBLE);
    else {
      if (info == null) return;
      if (info.isInsideBasket())
        tvAnalysisIsAdded.setVisibility(View.VISIBLE);
      else if (info.hasCost()) {
        // The cost is passed as an int into the format of the analysis_add string resource.
        btnAdd.setText(String.format(getString(R.string.analysis_add), info.getAnalysisCost()));
        btnAdd.setVisibility(View.VISIBLE);
      }
    }
  }

  private void resetAllButtons() {
    btnLogin.setVisibility(View.GONE);
    tvAnalysisIsAdded.setVisibility(View.GONE);
    btnAdd.setVisibility(View.GONE);
  }

  /**
   * Stores hxid in the arguments, then passes the fragment, title and dualPane flag to
   * HelixUtils.addDetailsFragment using the parent's FragmentManager. Returns the fragment after
   * it has been handed over.
   */
  public static CatalogAnalysisFragment newInstance(Fragment parent, boolean dualPane, String hxid, String title) {
    FragmentManager fragmentManager = parent.getFragmentManager();
    CatalogAnalysisFragment fragment = new CatalogAnalysisFragment();
    Bundle args = new Bundle();
    args.putString(KEY_HXID, hxid);
    fragment.setArguments(args);
    HelixUtils.addDetailsFragment(fragmentManager, fragment, title, dualPane, true);
    return fragment;
  }

  /**
   * Static. It affects whichever instance of this class is resumed next.
   */
  public static void setUpdateRequired() {
    isUpdateRequired = true;
  }

  public static boolean isUpdateRequired() {
    return isUpdateRequired;
  }

}
