/*
 * Shows the analyses and services in the user's pre-order basket with their total price and card
 * balance, and lets the user change an analysis biomaterial, remove entries, optionally pick a
 * date and continue to the patient data screen. Data arrives through a chain of server calls: each
 * listener stores its result, updates the views and starts the next request, and loadData restarts
 * the chain at the first missing piece. Loaded data and the entry chosen for removal are saved in
 * the instance state, so a recreated fragment skips finished requests and reattaches open dialogs.
 * The date checkbox controls the date panel, and the panel's visibility decides whether a date is
 * required and sent.
 */
package ru.zaldevel.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briletec.controls.LinearListView;
import com.briletec.dialogs.AlertFragment;
import com.briletec.server.data.JsResult;
import com.briletec.utils.UiHelper;
import com.seppius.i18n.plurals.PluralResources;

import java.util.ArrayList;

import ru.zaldevel.R;
import ru.zaldevel.model.CatalogRule;
import ru.zaldevel.model.Order;
import ru.zaldevel.model.PreOrderItem;
import ru.zaldevel.model.PreOrderItemService;
import ru.zaldevel.model.PreOrderItemServicesArray;
import ru.zaldevel.model.PreOrderItemsArray;
import ru.zaldevel.model.PreOrderMobileServiceInfo;
import ru.zaldevel.model.ServiceCard;
import ru.zaldevel.model.Settings;
import ru.zaldevel.screens.SelectItemActivity;
import ru.zaldevel.screens.adapters.PreOrderItemsAdapter;
import ru.zaldevel.screens.adapters.PreOrderServicesAdapter;
import ru.zaldevel.server.CardService;
import ru.zaldevel.server.HelixCallListener;
import ru.zaldevel.server.PreOrderService;

/**
 * Фрагмент выбранных для заказа анализов.
 */
public class PreOrderAnalysesFragment extends Fragment {

    /**
     * Request code passed to SelectItemActivity for choosing a biomaterial; onActivityResult
     * matches it to apply the choice in the adapter and on the server.
     */
    public static final int REQ_SELECT_BIOM = 0;
    private static final int REQ_SELECT_DATE = 1;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onActivityCreated, one per
     * field; a field added to saving must be restored under the same key.
     */
    private static final String KEY_PRE_ORDER_ID = "preOrderId";
    private static final String KEY_ANALYSES = "analyses";
    private static final String KEY_SERVICES = "services";
    private static final String KEY_MOBILE_SERVICE_INFO = "serviceInfo";
    private static final String KEY_CURRENT_DATE = "currentDate";
    private static final String KEY_CARD_BALANCE = "cardBalance";
    private static final String KEY_CURRENT_ITEM = "currentItem";
    private static final String KEY_CURRENT_SERVICE = "currentService";
    /**
     * Fragment tags of the three AlertFragment dialogs; onActivityCreated uses them to find a
     * dialog that survived recreation and reattach its positive listener.
     */
    private static final String TAG_ANALYSIS = "tagAnalysis";
    private static final String TAG_SERVICE = "tagService";
    private static final String TAG_BASKET = "tagBasket";

    private Settings settings = Settings.getInstance();
    /**
     * -1 means the id has not been fetched yet and triggers PreOrderService.getPreOrderId; 0 is
     * handled in loadData as an empty basket; any other value identifies the pre-order in the
     * requests here.
     */
    private int preOrderId = -1;
    private String uId = null;

    /**
     * Date in the server's format, as produced by info.getDateForServer; null or empty means no
     * date chosen, which nextClickListener rejects while the date panel is visible.
     */
    private String currentDate = null;
    /**
     * Balance string as received from the server; an empty value makes loadData request the
     * service card again.
     */
    private String cardBalance = null;

    /**
     * Set by the remove buttons before the confirmation dialog opens and read when the answer
     * arrives by the positive listeners and analysisRemovedListener.
     */
    private PreOrderItem currentItem = null;
    private PreOrderItemService currentService = null;

    private ArrayList<PreOrderItem> analyses = null;
    private ArrayList<PreOrderItemService> services = null;
    private PreOrderMobileServiceInfo info = null;

    private LinearListView lvAnalyses = null;
    private LinearListView lvServices = null;

    private PreOrderItemsAdapter analysesAdapter = null;
    private PreOrderServicesAdapter servicesAdapter = null;

    private Button btnContinue = null;
    private TextView tvWarning = null;
    private CheckBox cbChoosePreOrderType = null;
    private LinearLayout llSetDate = null;
    private RelativeLayout rlChooseDate = null;
    private TextView tvDate = null;
    private TextView tvPrice = null;
    private TextView tvCardBalance = null;
    private View vDividerTotalPrice = null;

    /**
     * First step when no id is known: stores the id and starts loadData, which handles 0 and all
     * other values.
     */
    private HelixCallListener preOrderIdLoadListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult result) {
            super.onSuccess(result);
            preOrderId = result.getData(Integer.class);
            loadData();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_pre_order_analyses, container, false);

        lvAnalyses = root.findViewById(R.id.lv_analyses);
        lvServices = root.findViewById(R.id.lv_services);
        btnContinue = root.findViewById(R.id.btn_continue);
        tvWarning = root.findViewById(R.id.tv_warning);
        cbChoosePreOrderType = root.findViewById(R.id.cb_preorder_type_choose);
        llSetDate = root.findViewById(R.id.ll_set_date);
        rlChooseDate = root.findViewById(R.id.rl_date);
        tvDate = root.findViewById(R.id.tv_date);
        tvPrice = root.findViewById(R.id.tv_price);
        tvCardBalance = root.findViewById(R.id.tv_card_balance);
        vDividerTotalPrice = root.findViewById(R.id.v_divider_total_price);

        // The checkbox toggles the date panel, the date row opens the day picker and the continue
        // button runs the checks before sending.
        cbChoosePreOrderType.setOnCheckedChangeListener(setTypeListener);
        rlChooseDate.setOnClickListener(chooseDateClickListener);
        btnContinue.setOnClickListener(nextClickListener);

        return root;
    }

    /**
     * Puts a new fragment into details_container of the given manager; commitAllowingStateLoss
     * lets the transaction run even after the activity state was saved, in which case it can be
     * lost on restore.
     */
    public static PreOrderAnalysesFragment newInstance(FragmentManager fm) {
        PreOrderAnalysesFragment fragment = new PreOrderAnalysesFragment();
        fm.beginTransaction()
                .replace(R.id.details_container, fragment)
                .commitAllowingStateLoss();
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The listeners are registered with this fragment before any request below is sent, since
        // every server call here reports back through one of them.
        preOrderIdLoadListener.register(this);
        analysesLoadListener.register(this);
        servicesListLoadListener.register(this);
        setRuleListener.register(this);
        mobileServiceInfoLoadListener.register(this);
        setMobileServiceListener.register(this);
        analysisRemovedListener.register(this);
        serviceRemovedListener.register(this);
        getServiceCardListener.register(this);
        cardBalanceListener.register(this);

        uId = Settings.getInstance().getUserId();

        // Restores loaded data so loadData below skips the requests whose results are already
        // present.
        if (savedInstanceState != null) {
            preOrderId = savedInstanceState.getInt(KEY_PRE_ORDER_ID);
            analyses = (ArrayList<PreOrderItem>) savedInstanceState.getSerializable(KEY_ANALYSES);
            services = (ArrayList<PreOrderItemService>) savedInstanceState.getSerializable(KEY_SERVICES);
            info = (PreOrderMobileServiceInfo) savedInstanceState.getSerializable(KEY_MOBILE_SERVICE_INFO);
            currentDate = savedInstanceState.getString(KEY_CURRENT_DATE);
            cardBalance = savedInstanceState.getString(KEY_CARD_BALANCE);
            currentItem = (PreOrderItem) savedInstanceState.getSerializable(KEY_CURRENT_ITEM);
            currentService = (PreOrderItemService) savedInstanceState.getSerializable(KEY_CURRENT_SERVICE);

            // Dialogs shown before recreation come back by tag; giving them this instance's
            // listeners makes Yes act on the restored currentItem or currentService and makes the
            // basket dialog close the activity.
            AlertFragment dlgAnalysis = (AlertFragment) UiHelper.findDialog(getActivity(), TAG_ANALYSIS);
            if (dlgAnalysis != null)
                dlgAnalysis.setPositiveListener(positiveListener);

            AlertFragment dlgService = (AlertFragment) UiHelper.findDialog(getActivity(), TAG_SERVICE);
            if (dlgService != null)
                dlgService.setPositiveListener(positiveServiceListener);

            AlertFragment dlgBasket = (AlertFragment) UiHelper.findDialog(getActivity(), TAG_BASKET);
            if (dlgBasket != null)
                dlgBasket.setPositiveListener(basketIsEmptyListener);
        }

        // Runs before any loading so a restored date and checkbox state are shown at once;
        // mobileServiceInfoLoadListener calls it again once info is stored.
        setDateField();

        // Without a saved id the server is asked first and its listener calls loadData; otherwise
        // loading starts directly.
        if (preOrderId == -1) {
            PreOrderService.getPreOrderId(Settings.getInstance().getUserId(), preOrderIdLoadListener);
        } else {
            loadData();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or an empty selection leaves everything unchanged.
        if (resultCode != Activity.RESULT_OK)
            return;

        String extra = data.getStringExtra("selectedItem");
        if (TextUtils.isEmpty(extra))
            return;

        switch (requestCode) {
            // The picker returns the analysis hxid and the chosen biom text; the adapter records
            // it, and the matching rule's ids go to the server, whose response in setRuleListener
            // redraws the analyses and reloads the service list, which also recomputes the total.
            case REQ_SELECT_BIOM:
                String hxid = data.getStringExtra("hxid");
                analysesAdapter.setBiom(hxid, extra);
                CatalogRule rule = analysesAdapter.getRule(hxid, extra);
                PreOrderService.setNotRequiredRule(rule.getId(), rule.getCostItemRuleId(), hxid, settings.getRegion(), preOrderId, setRuleListener);
                break;

            // The picked text is displayed as is, while currentDate keeps the server form derived
            // from it, so info must already be loaded here.
            case REQ_SELECT_DATE:
                tvDate.setText(extra);
                tvDate.setTextColor(getResources().getColor(R.color.dark_text));
                currentDate = info.getDateForServer(extra);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_PRE_ORDER_ID, preOrderId);
        // Loaded lists and info are saved so recreation does not repeat their server requests.
        outState.putSerializable(KEY_ANALYSES, analyses);
        outState.putSerializable(KEY_SERVICES, services);
        outState.putSerializable(KEY_MOBILE_SERVICE_INFO, info);
        outState.putString(KEY_CURRENT_DATE, currentDate);
        outState.putString(KEY_CARD_BALANCE, cardBalance);
        // What a restored removal dialog removes.
        outState.putSerializable(KEY_CURRENT_ITEM, currentItem);
        outState.putSerializable(KEY_CURRENT_SERVICE, currentService);
    }

    private View.OnClickListener biomClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each biom view carries its analysis hxid in its tag and shows the current biom as
            // text; the picker gets all bioms of that hxid with the current one preselected and
            // answers in onActivityResult with REQ_SELECT_BIOM.
            String hxid = (String) v.getTag();
            String biom = (String) ((TextView) v).getText();
            ArrayList<String> bioms = analysesAdapter.getBiomsByHxid(hxid);
            SelectItemActivity.show(PreOrderAnalysesFragment.this, SelectItemActivity.MODE_BIOM, hxid, bioms, biom, REQ_SELECT_BIOM);
        }
    };

    private View.OnClickListener removeAnalysisClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button's tag holds the adapter position; the item is kept in currentItem because
            // the dialog answer arrives later, possibly in a recreated fragment.
            int position = (Integer) v.getTag();
            currentItem = analysesAdapter.getItem(position);
            String title = getString(R.string.remove_analysis_title);
            String message = String.format(getString(R.string.remove_analysis_message), currentItem.getTitle());
            AlertFragment dialog = AlertFragment.create().
                    setTitle(title).
                    setMessage(message).
                    setPositiveText(R.string.yes).
                    setPositiveListener(positiveListener).
                    setNegativeText(R.string.no).
                    setNegativeListener(negativeListener).
                    setTag(TAG_ANALYSIS);
            dialog.show(getActivity());
        }
    };

    private View.OnClickListener removeServiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same flow as for analyses, with its own dialog tag and positive listener so the
            // service removal request is sent.
            int position = (Integer) v.getTag();
            currentService = servicesAdapter.getItem(position);
            String title = getString(R.string.remove_analysis_title);
            String message = String.format(getString(R.string.remove_analysis_message), currentService.getTitle());
            AlertFragment dialog = AlertFragment.create().
                    setTitle(title).
                    setMessage(message).
                    setPositiveText(R.string.yes).
                    setPositiveListener(positiveServiceListener).
                    setNegativeText(R.string.no).
                    setNegativeListener(negativeListener).
                    setTag(TAG_SERVICE);
            dialog.show(getActivity());
        }
    };

    private DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Removes the item chosen when the dialog opened; the result goes to
            // analysisRemovedListener.
            PreOrderService.removePreOrderItem(Settings.getInstance().getUserId(), preOrderId, currentItem.getId(), currentItem.getHxid(), analysisRemovedListener);
        }
    };

    private DialogInterface.OnClickListener positiveServiceListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            PreOrderService.removePreOrderItemService(Settings.getInstance().getUserId(), preOrderId, currentService.getId(), currentService.getHxid(), serviceRemovedListener);
        }
    };

    private DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
        // Has no body, so No sends nothing and currentItem stays until the next remove click.
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checks run in order and stop at the first failure, showing its warning: an empty
            // list, then a non-zero count of analyses whose biom still has to be selected, then a
            // missing date while the date panel is shown.
            if (analysesAdapter == null || analysesAdapter.isEmpty()) {
                tvWarning.setText(R.string.no_items_warning);
                tvWarning.setVisibility(View.VISIBLE);
                return;
            }

            int bioms = analysesAdapter.getBiomsSelectCount();

            if (bioms != 0) {
                tvWarning.setText(R.string.biom_warning);
                tvWarning.setVisibility(View.VISIBLE);
                return;
            }

            boolean setTime = llSetDate.getVisibility() == View.VISIBLE;
            if (setTime && TextUtils.isEmpty(currentDate)) {
                tvWarning.setText(R.string.date_warning);
                tvWarning.setVisibility(View.VISIBLE);
                return;
            }

            // The date is sent only while the panel is visible; with the checkbox unchecked null
            // is sent even if a date was picked earlier.
            PreOrderService.setPreOrderMobileService(setTime ? currentDate : null, preOrderId, setMobileServiceListener);
        }
    };

    private HelixCallListener setMobileServiceListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult result) {
            super.onSuccess(result);
            // The next screen is told whether a date was set, read from the same panel visibility
            // used when sending.
            PreOrderPatienDataFragment.newInstance(PreOrderAnalysesFragment.this, llSetDate.getVisibility() == View.VISIBLE);
        }
    };

    private View.OnClickListener chooseDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Offers the days formatted by info with the shown text preselected; info must be
            // loaded, as its days are read here.
            SelectItemActivity.show(PreOrderAnalysesFragment.this, SelectItemActivity.MODE_DATE, info.getFormattedDays(), tvDate.getText().toString(), REQ_SELECT_DATE);
        }
    };

    private void loadData() {
        // 0 means the basket has no pre-order
        if (preOrderId == 0) {
            AlertFragment dialog = AlertFragment.create().
                    setMessage(R.string.basket_is_empty).
                    setPositiveListener(basketIsEmptyListener).
                    setTag(TAG_BASKET);
            dialog.show(getActivity());
            return;
        }

        // Each branch resumes the chain at the first missing piece and redraws the pieces already
        // present: items, then services, then card balance. E.g. after a service removal analyses
        // is kept and services is null, so the analyses view is rebuilt and only the service list
        // is requested.
        if (analyses == null) {
            PreOrderService.getPreOrderItems(settings.getRegion(), settings.getUserId(), analysesLoadListener);
        } else if (services == null) {
            setAnalyses();
            PreOrderService.getPreOrderItemServicesList(preOrderId, servicesListLoadListener);
        } else if (TextUtils.isEmpty(cardBalance)) {
            setAnalyses();
            setServices();
            setTotalPrice();
            CardService.getServiceCard(uId, true, true, getServiceCardListener);
        } else {
            setAnalyses();
            setServices();
            setTotalPrice();
            setCardBalance(cardBalance);
        }

        // Mobile service info is requested apart from the chain above whenever it is absent.
        if (info == null)
            PreOrderService.getPreOrderMobileServiceInfo(preOrderId, Settings.getInstance().getRegion(), mobileServiceInfoLoadListener);
    }

    private HelixCallListener analysesLoadListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult result) {
            super.onSuccess(result);
            // Stores the items and requests the service list, the next link of the chain.
            analyses = result.getData(PreOrderItemsArray.class);
            setAnalyses();
            PreOrderService.getPreOrderItemServicesList(preOrderId, servicesListLoadListener);
        }
    };

    private HelixCallListener servicesListLoadListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult result) {
            super.onSuccess(result);
            // The total is computed only once both lists are present, since setTotalPrice iterates
            // over both.
            services = result.getData(PreOrderItemServicesArray.class);
            setServices();
            setTotalPrice();
            CardService.getServiceCard(uId, true, true, getServiceCardListener);
        }
    };

    private HelixCallListener getServiceCardListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult result) {
            super.onSuccess(result);
            ServiceCard serviceCard = result.getData(ServiceCard.class);

            // Without a card code no balance is requested and the balance row stays hidden.
            if (!TextUtils.isEmpty(serviceCard.getServiceCardCode())) {
                // card state 2: balance is shown as zero
                if (serviceCard.getStateCard() == 2)
                    setCardBalance("0");
                else
                    CardService.getBalance(uId, true, true, cardBalanceListener);
            }
        }
    };

    private HelixCallListener cardBalanceListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult result) {
            super.onSuccess(result);
            // Kept in the field so a restored fragment shows it without another request.
            cardBalance = result.getData(String.class);
            setCardBalance(cardBalance);
        }
    };

    private HelixCallListener setRuleListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult result) {
            super.onSuccess(result);
            updateServicesLists();
        }
    };

    private HelixCallListener mobileServiceInfoLoadListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult result) {
            super.onSuccess(result);
            // setDateField shows the date checkbox only when info has at least one day.
            info = result.getData(PreOrderMobileServiceInfo.class);
            setDateField();
        }
    };

    private HelixCallListener analysisRemovedListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult result) {
            super.onSuccess(result);
            // The local list changes first so the view reflects the removal at once; clearing
            // services and info makes loadData below request both again for the changed pre-order.
            analyses.remove(currentItem);
            lvAnalyses.updateData();
            services = null;
            info = null;
            CatalogBasketFragment.setUpdateRequired();
            CatalogAnalysisFragment.setUpdateRequired();
            loadData();
            // When the last analysis is gone the basket dialog appears and its OK closes the
            // activity; loadData runs before this check, so its requests are still sent.
            if (analyses.isEmpty()){
                AlertFragment dialog = AlertFragment.create().
                        setMessage(R.string.basket_is_empty).
                        setPositiveListener(basketIsEmptyListener).
                        setTag(TAG_BASKET);
                dialog.show(getActivity());
            }
        }
    };

    private HelixCallListener serviceRemovedListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult result) {
            super.onSuccess(result);
            // Nothing is edited locally; the service list and info are cleared so loadData fetches
            // them again.
            services = null;
            info = null;
            CatalogBasketFragment.setUpdateRequired();
            CatalogAnalysisFragment.setUpdateRequired();
            loadData();
        }
    };

    private void setAnalyses() {
        // Adapters are recreated on each call rather than updated, and receive the click listeners
        // that read hxid and position from view tags.
        analysesAdapter = new PreOrderItemsAdapter(getActivity(), analyses);
        analysesAdapter.setBiomClickListener(biomClickListener);
        analysesAdapter.setRemoveClickListener(removeAnalysisClickListener);
        lvAnalyses.setAdapter(analysesAdapter);
    }

    private void setServices() {
        servicesAdapter = new PreOrderServicesAdapter(getActivity(), services);
        servicesAdapter.setRemoveClickListener(removeServiceClickListener);
        lvServices.setAdapter(servicesAdapter);
    }

    private void setTotalPrice() {
        // Sums prices of all analyses and services. E.g. analyses priced 1200 and 800 plus a
        // service at 300 give 2300, shown formatted and followed by the ruble string.
        int totalPrice = 0;

        for (PreOrderItem item : analyses) {
            totalPrice += item.getPrice();
        }

        for (PreOrderItemService item : services) {
            totalPrice += item.getPrice();
        }

        tvPrice.setVisibility(View.VISIBLE);
        tvPrice.setText(Order.getFormattedCostInteger(totalPrice) + " " + getString(R.string.ruble));
    }

    private void setCardBalance(String cardBalance) {
        vDividerTotalPrice.setVisibility(View.VISIBLE);
        tvCardBalance.setVisibility(View.VISIBLE);
        // The string must parse as a number, or Float.valueOf throws NumberFormatException. The
        // rounded value selects the plural form while the text shows the unrounded amount: "12.6"
        // picks the form for 13 and prints 12.6 formatted.
        float balance = Float.valueOf(cardBalance);
        tvCardBalance.setText(getString(R.string.card_balance_pre_order)
                + " " + PluralResources.getQuantityString(getActivity(), R.plurals.more_points, Math.round(balance), new Object[]{Order.getFormattedCostFloat(balance)}));
    }

    private void updateServicesLists() {
        // Redraws analyses with the biom just stored in the adapter, then reloads services; that
        // listener also recomputes the total and requests the card again.
        lvAnalyses.updateData();
        PreOrderService.getPreOrderItemServicesList(preOrderId, servicesListLoadListener);
    }

    private void setDateField() {
        // The checkbox keeps its layout visibility unless info lists at least one day.
        if (info != null && info.getDays().size() != 0)
            cbChoosePreOrderType.setVisibility(View.VISIBLE);

        // currentDate is turned back into display text with its day of week, which needs info.
        if (!TextUtils.isEmpty(currentDate)) {
            tvDate.setText(info.getDateWithDayOfWeek(currentDate));
            tvDate.setTextColor(getResources().getColor(R.color.dark_text));
        }

        // A change of checked state fires setTypeListener, which shows the date panel, so a
        // restored date reopens it.
        cbChoosePreOrderType.setChecked(currentDate != null);
    }

    private CompoundButton.OnCheckedChangeListener setTypeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // nextClickListener and setMobileServiceListener read this visibility to decide
            // whether a date is required and sent.
            llSetDate.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        }
    };

    private DialogInterface.OnClickListener basketIsEmptyListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Marks both catalog screens for update before finishing the hosting activity.
            CatalogAnalysisFragment.setUpdateRequired();
            CatalogBasketFragment.setUpdateRequired();
            getActivity().finish();
        }
    };
}
