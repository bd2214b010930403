/*
 * Shows a tappable basket summary with the number of items in the user's pre-order and the total
 * cost in rubles; tapping opens PreOrderActivity. The pre-order id is fetched first. The item
 * count, item list and item cost are then requested, and the services cost only after the item
 * list succeeds. Each of the four ints uses -1 for "not loaded yet". They survive recreation
 * through the saved state, so only the missing values are requested again. updateValues restarts
 * the chain from the id, either when called directly or from onResume when the static flag is set.
 */
package ru.zaldevel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briletec.server.data.JsResult;
import com.briletec.utils.UiHelper;

import ru.zaldevel.R;
import ru.zaldevel.model.Settings;
import ru.zaldevel.screens.PreOrderActivity;
import ru.zaldevel.server.HelixCallListener;
import ru.zaldevel.server.PreOrderService;

/**
 * Панель корзины предзаказа.
 */
public class CatalogBasketFragment extends Fragment {

  private static final String KEY_PRE_ORDER_ID = "preOrderId";
  private static final String KEY_COUNT = "count";
  private static final String KEY_COST = "cost";
  private static final String KEY_SERVICES_COST = "servicesCost";
  private static final String ZERO_VALUE = "0";

  private static boolean isUpdateRequired = false;

  private TextView tvCount = null;
  private TextView tvCost = null;

  private String ruble = null;

  /**
   * -1 means the id has not been loaded. 0 from the server means there is no pre-order, and the
   * totals are set to zero without further requests.
   */
  private int preOrderId = -1;
  private int countValue = -1;
  private int costValue = -1;
  private int servicesCostValue = -1;

  private View.OnClickListener basketClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      UiHelper.showActivity(getActivity(), PreOrderActivity.class);
    }
  };

  /**
   * The services cost is requested only after the item list call succeeds.
   */
  private HelixCallListener analysesLoadListener = new HelixCallListener(false) {
    @Override
    public void onSuccess(JsResult result) {
      super.onSuccess(result);
      PreOrderService.getPreOrderItemServicesCost(preOrderId, servicesCostLoadListener);
    }
  };

  private HelixCallListener preOrderIdLoadListener = new HelixCallListener() {
    @Override
    public void onSuccess(JsResult result) {
      super.onSuccess(result);
      preOrderId = result.getData(Integer.class);
      // With no pre-order all three totals become 0. They are drawn without further requests, and
      // the count shows "0".
      if (preOrderId == 0) {
        costValue = 0;
        countValue = 0;
        servicesCostValue = 0;

        setCost();
        setCount();
      } else {
        PreOrderService.getPreOrderItemsCount(preOrderId, countLoadListener);
        PreOrderService.getPreOrderItems(Settings.getInstance().getRegion(),
            Settings.getInstance().getUserId(), analysesLoadListener);
        PreOrderService.getPreOrderItemsCost(preOrderId, costLoadListener);
      }
    }
  };

  private HelixCallListener countLoadListener = new HelixCallListener() {
    @Override
    public void onSuccess(JsResult result) {
      super.onSuccess(result);
      countValue = result.getData(Integer.class);
      setCount();
    }
  };
  private HelixCallListener costLoadListener = new HelixCallListener() {
    @Override
    public void onSuccess(JsResult result) {
      super.onSuccess(result);
      costValue = result.getData(Integer.class);
      setCost();
    }
  };
  private HelixCallListener servicesCostLoadListener = new HelixCallListener() {
    @Override
    public void onSuccess(JsResult result) {
      super.onSuccess(result);
      servicesCostValue = result.getData(Integer.class);
      setCost();
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_catalog_basket, container, false);

    tvCount = view.findViewById(R.id.tv_count);
    tvCost = view.findViewById(R.id.tv_cost);

    view.setOnClickListener(basketClickListener);

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    countLoadListener.register(this);
    analysesLoadListener.register(this);
    costLoadListener.register(this);
    servicesCostLoadListener.register(this);

    preOrderIdLoadListener.register(this);

    // Appended to the cost text, so it must be read before the first setCost call below.
    ruble = getString(R.string.ruble);

    if (savedInstanceState != null) {
      preOrderId = savedInstanceState.getInt(KEY_PRE_ORDER_ID);
      countValue = savedInstanceState.getInt(KEY_COUNT, countValue);
      costValue = savedInstanceState.getInt(KEY_COST, costValue);
      servicesCostValue = savedInstanceState.getInt(KEY_SERVICES_COST, servicesCostValue);
    }
    setCost();
    setCount();

    // Without a user id nothing is requested, and the unloaded values show as 0 in both views.
    if (TextUtils.isEmpty(Settings.getInstance().getUserId()))
      return;

    // An id that has not been loaded restarts the whole chain, and the id callback requests the
    // totals itself.
    if (preOrderId == -1) {
      PreOrderService.getPreOrderId(Settings.getInstance().getUserId(), preOrderIdLoadListener);
      return;
    }

    // After restoration, only the values still at -1 are fetched. Values already known are just
    // redrawn.
    if (countValue == -1)
      PreOrderService.getPreOrderItemsCount(preOrderId, countLoadListener);
    else
      setCount();
    if (costValue == -1)
      PreOrderService.getPreOrderItemsCost(preOrderId, costLoadListener);
    else
      setCost();
    if (servicesCostValue == -1)
      PreOrderService.getPreOrderItemServicesCost(preOrderId, servicesCostLoadListener);
    else
      setCost();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt(KEY_PRE_ORDER_ID, preOrderId);
    outState.putInt(KEY_COUNT, countValue);
    outState.putInt(KEY_COST, costValue);
    outState.putInt(KEY_SERVICES_COST, servicesCostValue);
  }

  @Override
  public void onResume() {
    super.onResume();
    if (isUpdateRequired) updateValues();
  }

  public void updateValues() {
    PreOrderService.getPreOrderId(Settings.getInstance().getUserId(), preOrderIdLoadListener);
    // The flag is cleared as soon as the request is sent, not when the response arrives.
    isUpdateRequired = false;
  }

  private void setCost() {
    // Both parts must be loaded before the sum is shown. For example, cost 1200 and services cost
    // 300 show "1500" followed by the ruble sign; if either is -1 the text shows 0.
    int cost = 0;
    if (costValue != -1 && servicesCostValue != -1)
      cost = costValue + servicesCostValue;
    tvCost.setText(String.valueOf(cost) + ruble);
  }

  private void setCount() {
    tvCount.setText(countValue == -1 ? ZERO_VALUE : String.valueOf(countValue));
  }

  public static boolean isUpdateRequired() {
    return isUpdateRequired;
  }

  public static void setUpdateRequired() {
    isUpdateRequired = true;
  }
}
