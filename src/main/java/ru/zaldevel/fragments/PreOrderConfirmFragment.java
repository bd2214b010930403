/*
 * Shows a confirmation screen for the current user's pre-order and submits it. It first asks the
 * server for a pre-order id. Once the id is known, loadData requests the customer, preparation
 * notes, analyses, services and two costs. Each HelixCallListener stores its result in a field and
 * fills its views when the answer arrives. The fields double as a cache: onSaveInstanceState keeps
 * most of them, so a recreated fragment requests only what is still missing. Pressing the button
 * sends the pre-order and opens the cabinet screen with the new number.
 */
package ru.zaldevel.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briletec.controls.LinearListView;
import com.briletec.server.data.JsResult;
import com.briletec.utils.UiHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import ru.zaldevel.R;
import ru.zaldevel.model.Order;
import ru.zaldevel.model.PreOrderCustomer;
import ru.zaldevel.model.PreOrderItem;
import ru.zaldevel.model.PreOrderItemService;
import ru.zaldevel.model.PreOrderItemServicesArray;
import ru.zaldevel.model.PreOrderItemsArray;
import ru.zaldevel.model.PreOrderNumber;
import ru.zaldevel.model.ProfilePersonalData;
import ru.zaldevel.model.Settings;
import ru.zaldevel.model.StringArray;
import ru.zaldevel.screens.CabinetActivity;
import ru.zaldevel.screens.adapters.PreOrderItemsAdapter;
import ru.zaldevel.screens.adapters.PreOrderServicesAdapter;
import ru.zaldevel.screens.adapters.SimpleStringAdapter;
import ru.zaldevel.server.HelixCallListener;
import ru.zaldevel.server.PreOrderService;
import ru.zaldevel.utils.HelixUtils;

public class PreOrderConfirmFragment extends Fragment {
    /**
     * Prefix put in front of each preparation line when the preparations arrive from the server.
     */
    private static final String BULLET = "\u00B7 ";
    private LinearLayout llDesiredDate = null;
    private TextView tvOrderType = null;
    private TextView tvDesiredDate = null;
    private TextView tvFullname = null;
    private TextView tvGender = null;
    private TextView tvBirthDate = null;
    private LinearLayout llCellPhone = null;
    private TextView tvCellPhone = null;
    private LinearLayout llAddress = null;
    private TextView tvAddress = null;
    private TextView tvEmail = null;
    private LinearLayout llPreparations = null;
    private LinearListView lvPreparations = null;
    private LinearListView lvAnalyses = null;
    private LinearListView lvServices = null;
    private TextView tvPreOrderRegistration = null;
    private TextView tvPrice = null;
    private Button btnNext = null;

    private ArrayList<String> preparations = null;
    private ArrayList<PreOrderItem> analyses = null;
    private ArrayList<PreOrderItemService> services = null;
    private PreOrderCustomer customer = null;
    /**
     * The value -1 in this field and the two below means "not loaded yet". loadData and setPrice
     * test for that value.
     */
    private int preOrderId = -1;
    private int preOrderCost = -1;
    private int servicesCost = -1;

    /**
     * Keys for the saved instance state. servicesCost has no key, so after recreation it is always
     * requested again.
     */
    private static final String KEY_PRE_ORDER_ID = "preOrderId";
    private static final String KEY_PREPARATIONS = "preparations";
    private static final String KEY_ANALYSES = "analyses";
    private static final String KEY_SERVICES = "services";
    private static final String KEY_CUSTOMER = "customer";
    private static final String KEY_COST = "cost";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_pre_order_confirm, container, false);

        llDesiredDate = view.findViewById(R.id.ll_desired_date);
        tvOrderType = view.findViewById(R.id.tv_order_type);
        tvDesiredDate = view.findViewById(R.id.tv_desired_date);
        tvFullname = view.findViewById(R.id.tv_fullname);
        tvGender = view.findViewById(R.id.tv_gender);
        tvBirthDate = view.findViewById(R.id.tv_birth_date);
        llCellPhone = view.findViewById(R.id.ll_cell_phone);
        tvCellPhone = view.findViewById(R.id.tv_cell_phone);
        llAddress = view.findViewById(R.id.ll_address);
        tvAddress = view.findViewById(R.id.tv_address);
        tvEmail = view.findViewById(R.id.tv_email);
        llPreparations = view.findViewById(R.id.ll_preparations);
        lvPreparations = view.findViewById(R.id.lv_preparations);
        lvAnalyses = view.findViewById(R.id.lv_analyses);
        lvServices = view.findViewById(R.id.lv_services_for_analyses);
        tvPreOrderRegistration = view.findViewById(R.id.tv_pre_order_registration);
        tvPrice = view.findViewById(R.id.tv_price);
        // The view with this id serves as the submit button. Its listener is the nextClickListener
        // field, which is already built when the fragment is constructed.
        btnNext = view.findViewById(R.id.btn_mobile_service);
        btnNext.setOnClickListener(nextClickListener);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // All eight listeners are registered with this fragment before any request below can hand
        // them to PreOrderService.
        preOrderIdLoadListener.register(this);
        preparationsLoadListener.register(this);
        analysesLoadListener.register(this);
        servicesLoadListener.register(this);
        priceLoadListener.register(this);
        servicesCostLoadListener.register(this);
        customerLoadListener.register(this);
        sendPreOrderListener.register(this);

        // Restores the cached data after recreation. Fields restored as null lead loadData to
        // request them again.
        if (savedInstanceState != null) {
            preOrderId = savedInstanceState.getInt(KEY_PRE_ORDER_ID);
            customer = (PreOrderCustomer) savedInstanceState.getSerializable(KEY_CUSTOMER);
            analyses = (PreOrderItemsArray) savedInstanceState.getSerializable(KEY_ANALYSES);
            preparations = (ArrayList<String>) savedInstanceState.getSerializable(KEY_PREPARATIONS);
            services = (ArrayList<PreOrderItemService>) savedInstanceState.getSerializable(KEY_SERVICES);
            preOrderCost = savedInstanceState.getInt(KEY_COST);
        }

        // The registration time shown is the device clock at this moment, so it is recomputed on
        // each recreation.
        setDate();
        // The id comes first because every other request needs it. preOrderIdLoadListener calls
        // loadData once the id arrives; a restored id lets loadData run at once.
        if (preOrderId == -1) {
            PreOrderService.getPreOrderId(Settings.getInstance().getUserId(), preOrderIdLoadListener);
        } else {
            loadData();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_PRE_ORDER_ID, preOrderId);
        outState.putSerializable(KEY_CUSTOMER, customer);
        outState.putSerializable(KEY_ANALYSES, analyses);
        outState.putSerializable(KEY_PREPARATIONS, preparations);
        outState.putSerializable(KEY_SERVICES, services);
        outState.putInt(KEY_COST, preOrderCost);
    }

    /**
     * For each piece of data, either requests it or renders the cached value. Requests are started
     * back to back without waiting, so their listeners can fire in any order.
     */
    private void loadData() {
        if (customer == null) {
            PreOrderService.getPreOrderCustomerInfo(Settings.getInstance().getUserId(), preOrderId, customerLoadListener);
        } else {
            setCustomer();
        }
        if (preparations == null) {
            PreOrderService.getPreOrderPreparations(preOrderId, preparationsLoadListener);
        } else {
            setPreparations();
        }
        if (analyses == null) {
            PreOrderService.getPreOrderItemsList(preOrderId, analysesLoadListener);
        } else {
            setAnalyses();
        }
        if (services == null) {
            PreOrderService.getPreOrderItemServicesList(preOrderId, servicesLoadListener);
        } else {
            setServices();
        }
        if (preOrderCost == -1) {
            PreOrderService.getPreOrderItemsCost(preOrderId, priceLoadListener);
        } else {
            // setPrice may run here and again below, or from a listener; it shows a total only
            // after both costs are known.
            setPrice();
        }
        if (servicesCost == -1) {
            PreOrderService.getPreOrderItemServicesCost(preOrderId, servicesCostLoadListener);
        } else {
            setPrice();
        }
    }

    /**
     * The cell phone row is always made visible. The address and desired-date rows are shown only
     * for mobile service.
     */
    private void setCustomer() {
        tvFullname.setText(customer.getFullName());
        tvGender.setText(customer.getGender());
        tvBirthDate.setText(customer.getBirthday());
        tvCellPhone.setText(customer.getCellPhone());
        llCellPhone.setVisibility(View.VISIBLE);
        tvAddress.setText(customer.getAddress());
        tvEmail.setText(customer.getEmail());

        // Mobile service is inferred from a non-empty checkout time. A null or empty value selects
        // the center visit instead.
        boolean isMobileService = !TextUtils.isEmpty(customer.getMobileCheckOutTime());
        tvOrderType.setText(getString(isMobileService ? R.string.with_mobile_service : R.string.with_center));

        if (isMobileService) {
            llAddress.setVisibility(View.VISIBLE);
            tvDesiredDate.setText(customer.getMobileCheckOutTime());
            llDesiredDate.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With no preparations, the method returns before setting any visibility, so the section keeps
     * its layout default.
     */
    private void setPreparations() {
        if (preparations.isEmpty()) {
            return;
        }
        SimpleStringAdapter adapter = new SimpleStringAdapter(getActivity(), preparations);
        // The text size is 17, passed to the adapter as a plain number.
        adapter.setTextSize(17);
        adapter.setTextColor(getResources().getColor(R.color.dark_text));
        lvPreparations.setAdapter(adapter);
        lvPreparations.setVisibility(View.VISIBLE);
        llPreparations.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike setPreparations, this has no empty check, so an empty list still gets an adapter.
     */
    private void setAnalyses() {
        PreOrderItemsAdapter adapter = new PreOrderItemsAdapter(getActivity(), analyses);
        lvAnalyses.setAdapter(adapter);
    }

    private void setServices() {
        PreOrderServicesAdapter adapter = new PreOrderServicesAdapter(getActivity(), services);
        lvServices.setAdapter(adapter);
    }

    private void setPrice() {
        // Both costs must be loaded. For example, 1200 and 350 give 1550, formatted by
        // Order.getFormattedCostInteger and followed by the ruble label.
        if (preOrderCost != -1 && servicesCost != -1) {
            tvPrice.setText(Order.getFormattedCostInteger(preOrderCost + servicesCost) + " " + getString(R.string.ruble));
        }
    }

    private void setDate() {
        Calendar calendar = Calendar.getInstance();
        // Day-first pattern with seconds, formatted in the device's default locale.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
        tvPreOrderRegistration.setText(format.format(calendar.getTime()));
    }

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The pre-order is sent with the user id and region from the global settings, together
            // with the id fetched earlier, once it and the customer have arrived.
            if (preOrderId == -1 || customer == null) return;
            PreOrderService.createPreOrderWithPrefix(preOrderId, Settings.getInstance().getUserId(), Settings.getInstance().getRegion(), sendPreOrderListener);
        }
    };

    /**
     * Starts the second phase: it stores the id, then calls loadData to fetch everything that
     * depends on it.
     */
    private HelixCallListener preOrderIdLoadListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult result) {
            super.onSuccess(result);
            // The id is stored before loadData runs, because every request in loadData reads it.
            preOrderId = result.getData(Integer.class);
            loadData();
        }
    };

    private HelixCallListener customerLoadListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult result) {
            super.onSuccess(result);
            // The customer is kept in a field so it is saved with the state. sendPreOrderListener
            // also reads it to build the profile passed to the cabinet screen.
            customer = result.getData(PreOrderCustomer.class);
            setCustomer();
        }
    };

    private HelixCallListener preparationsLoadListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult result) {
            super.onSuccess(result);
            // The result is used as an ArrayList<String>. For example, "fasting" becomes "·
            // fasting". The bullets are stored in the field itself, so a restored list is shown as
            // is without a second prefix.
            ArrayList<String> strings = result.getData(StringArray.class);
            preparations = new ArrayList<>();
            for (String s : strings) {
                preparations.add(BULLET + s);
            }
            setPreparations();
        }
    };

    private HelixCallListener analysesLoadListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult result) {
            super.onSuccess(result);
            // The server type is stored directly, and it is saved as a Serializable under
            // KEY_ANALYSES.
            analyses = result.getData(PreOrderItemsArray.class);
            setAnalyses();
        }
    };

    private HelixCallListener servicesLoadListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult result) {
            super.onSuccess(result);
            // Same pattern as the analyses: the result is stored in the field and rendered at
            // once.
            services = result.getData(PreOrderItemServicesArray.class);
            setServices();
        }
    };

    private HelixCallListener priceLoadListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult result) {
            super.onSuccess(result);
            // This is the cost of the analyses only. setPrice adds servicesCost before showing a
            // total.
            preOrderCost = result.getData(Integer.class);
            setPrice();
        }
    };

    /**
     * Runs after the pre-order has been created on the server.
     */
    private HelixCallListener sendPreOrderListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult result) {
            super.onSuccess(result);
            // Marks the catalog, cabinet pre-orders and basket screens for refresh, since their
            // contents change with a new pre-order.
            CatalogAnalysisFragment.setUpdateRequired();
            PreOrderNumber number = result.getData(PreOrderNumber.class);
            // customer is non-null here because the click handler does not send the request while
            // it is null.
            ProfilePersonalData data = ProfilePersonalData.fromCustomer(customer);
            Intent intent = new Intent(getActivity(), CabinetActivity.class);
            // The new number and the profile are passed to CabinetActivity under these two extra
            // keys.
            intent.putExtra("newOrderNumber", number);
            intent.putExtra("profile", data);
            CabPreOrdersFragment.setUpdateRequired();
            CatalogBasketFragment.setUpdateRequired();
            UiHelper.showActivity(getActivity(), intent);
        }
    };

    private HelixCallListener servicesCostLoadListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult result) {
            super.onSuccess(result);
            // Completes the second half of the total. Whichever cost arrives last makes setPrice
            // display the sum.
            servicesCost = result.getData(Integer.class);
            setPrice();
        }
    };

    /**
     * Creates the fragment and adds it via HelixUtils to the parent's fragment manager, titled
     * with the parent activity's current title. The fragment is returned after it has been added.
     */
    public static PreOrderConfirmFragment newInstance(Fragment parent) {
        PreOrderConfirmFragment detailsFragment = new PreOrderConfirmFragment();
        HelixUtils.addDetailsFragment(parent.getFragmentManager(), detailsFragment, parent.getActivity().getTitle().toString(), false, true);
        return detailsFragment;
    }
}
