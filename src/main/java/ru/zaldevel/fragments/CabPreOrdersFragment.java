/*
 * Shows the profile's pre-orders. In onActivityCreated the load and delete listeners are
 * registered, then the list and the checked items are restored from saved state or loaded through
 * ProfileService. Each successful load stores the result and rebuilds the adapter in
 * setPreOrderList, which keeps only the pre-orders whose name matches the profile. So setProfile
 * must have been called before any load finishes. A long press opens an action mode. Its trash
 * action starts a chain of deletes, one call per server success, and the chain ends with a reload.
 */
package ru.zaldevel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.briletec.server.data.JsResult;

import java.util.ArrayList;
import java.util.Collections;

import ru.zaldevel.R;
import ru.zaldevel.model.Order;
import ru.zaldevel.model.OrdersArray;
import ru.zaldevel.model.PreOrderNumber;
import ru.zaldevel.model.ProfilePersonalData;
import ru.zaldevel.model.Settings;
import ru.zaldevel.screens.adapters.PreOrdersAdapter;
import ru.zaldevel.server.HelixCallListener;
import ru.zaldevel.server.ProfileService;

/**
 * List of the profile's pre-orders, with pull-to-refresh, a "new" mark on the pre-order just made
 * and deleting selected pre-orders in an action mode.
 */
public class CabPreOrdersFragment extends Fragment implements ProfileDataInterface {

    /**
     * Keys of the saved state. They hold the last loaded list and the adapter's checked items.
     */
    private static final String KEY_PRE_ORDERS = "preOrders";
    private static final String KEY_CHECKED_ITEMS = "checkedItems";

    /**
     * Static, so a new pre-order can request a reload before this fragment exists; cleared once a
     * reload is issued.
     */
    private static boolean isUpdateRequired = false;

    private ProfilePersonalData profile = null;
    private String newPreOrderNumber = null;
    private OrdersArray preOrders = null;
    private PreOrdersAdapter adapter = null;

    private SwipeRefreshLayout srlPreOrders = null;
    private ListView lvPreOrders = null;

    private String uId = null;

    private ActionMode actionMode = null;
    /**
     * This list is handed to the adapter, which keeps the selection in it. After a restore it is
     * replaced by the saved list.
     */
    private ArrayList<Order> checkedItems = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cab_pre_orders, container, false);

        srlPreOrders = view.findViewById(R.id.srl_pre_orders);
        lvPreOrders = view.findViewById(R.id.lv_pre_orders);

        srlPreOrders.setColorSchemeResources(R.color.progress);
        srlPreOrders.setOnRefreshListener(() -> ProfileService.getProfilePreOrdersHistory(uId, true, false, preOrdersLoadListener));
        lvPreOrders.setOnItemLongClickListener(itemLongClickListener);
        lvPreOrders.setOnItemClickListener(itemClickListener);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Finishing here runs onDestroyActionMode, which clears the selection unless a delete
        // chain is running, and sets actionMode back to null.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The listeners are bound to this fragment before any request below is issued.
        deletePreOrderListener.register(this);
        preOrdersLoadListener.register(this);

        uId = Settings.getInstance().getUserId();

        if (savedInstanceState != null) {
            // The checked items stay null when the adapter did not exist at save time. The check
            // further down allows for that.
            preOrders = (OrdersArray) savedInstanceState.getSerializable(KEY_PRE_ORDERS);
            checkedItems = (ArrayList<Order>) savedInstanceState.getSerializable(KEY_CHECKED_ITEMS);
        }

        if (preOrders == null) {
            // The static flag goes into the first load and is then cleared, so onResume does not
            // load a second time.
            ProfileService.getProfilePreOrdersHistory(uId, isUpdateRequired, true, preOrdersLoadListener);
            isUpdateRequired = false;
        } else {
            setPreOrderList();
        }

        // Reopens the action mode after recreation when items were checked, so the restored
        // selection can still be deleted.
        if (checkedItems != null && !checkedItems.isEmpty()) {
            FragmentActivity activity = getActivity();
            if (activity instanceof AppCompatActivity) {
                actionMode = ((AppCompatActivity) activity).startSupportActionMode(actionModeCallback);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Handles a pre-order made while this fragment already existed: the flag was set after
        // onActivityCreated had run.
        if (isUpdateRequired) {
            isUpdateRequired = false;
            ProfileService.getProfilePreOrdersHistory(uId, true, true, preOrdersLoadListener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Null is stored if no load has finished yet, and then the restored fragment loads again.
        outState.putSerializable(KEY_PRE_ORDERS, preOrders);
        if (adapter != null) {
            outState.putSerializable(KEY_CHECKED_ITEMS, adapter.getCheckedItems());
        }
    }

    @Override
    public void setProfile(ProfilePersonalData data) {
        profile = data;
    }

    /**
     * The pre-order with this number is marked as new; null marks none.
     */
    public void setNewPreOrder(PreOrderNumber number) {
        newPreOrderNumber = number != null ? number.getFormattedNumber() : null;
    }

    public static void setUpdateRequired() {
        isUpdateRequired = true;
    }

    private void setPreOrderList() {
        // Needs profile to be set. Only the pre-orders whose full name equals the profile's full
        // name are listed.
        OrdersArray items = preOrders.getOrdersByUser(profile.getFullName());

        // Newest first; a pre-order without a date compares equal to any other.
        Collections.sort(items, (o1, o2) -> o1.getDate() != null && o2.getDate() != null
                ? o2.getDate().compareTo(o1.getDate()) : 0);

        // The adapter shares checkedItems, so the selection it changes is the same list that is
        // saved and restored.
        adapter = new PreOrdersAdapter(getActivity(), items, checkedItems);
        adapter.setNewPreOrder(newPreOrderNumber);
        lvPreOrders.setAdapter(adapter);
    }

    /**
     * Requires actionMode to be non-null; the title shows the new checked count.
     */
    private void selectItem(int position) {
        // Toggles the item in the adapter's checked list. The title then shows the new size of
        // that list.
        adapter.selectItem(position);
        actionMode.setTitle(getString(R.string.selected, adapter.getCheckedItems().size()));
        adapter.notifyDataSetChanged();
    }

    /**
     * Deletes the checked pre-orders one at a time; reloads the list once none are left.
     */
    private void deleteItems() {
        // Each successful delete removes the head of the list and calls this method again. For
        // example, three checked items give three delete calls followed by one reload.
        if (adapter.getCheckedItems().isEmpty()) {
            ProfileService.getProfilePreOrdersHistory(uId, true, true, preOrdersLoadListener);
        } else {
            Order preOrder = adapter.getCheckedItems().get(0);
            ProfileService.deletePreOrderById(preOrder.getOrderId(), uId, deletePreOrderListener);
        }
    }

    private HelixCallListener preOrdersLoadListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult result) {
            super.onSuccess(result);

            // The refresh indicator is stopped before the data is read, so it also stops when the
            // data is null.
            srlPreOrders.setRefreshing(false);

            // On null data the old adapter stays on screen, but preOrders is now null and is saved
            // as such.
            preOrders = result.getData(OrdersArray.class);
            if (preOrders == null) {
                return;
            }

            setPreOrderList();
        }

        @Override
        protected void processError(JsResult result) {
            super.processError(result);

            srlPreOrders.setRefreshing(false);
        }
    };

    private HelixCallListener deletePreOrderListener = new HelixCallListener(true) {
        @Override
        public void onSuccess(JsResult result) {
            super.onSuccess(result);

            // Drops the pre-order just deleted, so the next call deletes the next one or reloads.
            adapter.getCheckedItems().remove(0);
            deleteItems();
        }

        @Override
        protected void processError(JsResult result) {
            super.processError(result);

            // The chain stops without a reload and the rest is unchecked.
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    };

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        // Set while a deletion chain runs, so onDestroyActionMode keeps the checked list that
        // deleteItems still reads.
        boolean isDelete = false;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.trash, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu inflated at creation is never changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() != R.id.action_trash) {
                return false;
            }
            // With nothing checked, the mode only closes.
            if (!adapter.getCheckedItems().isEmpty()) {
                isDelete = true;
                deleteItems();
            }
            // Finishing calls onDestroyActionMode while isDelete is true, so the checked list
            // survives for the delete chain.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (!isDelete) {
                adapter.clearSelection();
                adapter.notifyDataSetChanged();
            }
            // Reset so that the next action mode clears its selection normally.
            isDelete = false;
            // Lets the next long press start a new action mode.
            actionMode = null;
        }
    };

    private AdapterView.OnItemLongClickListener itemLongClickListener = (parent, view, position, id) -> {
        // While selecting, the tap path toggles the item.
        if (actionMode != null) {
            return false;
        }
        if (getActivity() instanceof AppCompatActivity) {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
        }
        // The pressed item becomes the first checked one, and the title shows a count of 1.
        selectItem(position);
        return true;
    };

    /**
     * A pre-order has no page of its own; a tap only toggles it while selecting.
     */
    private AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) -> {
        if (actionMode != null) {
            selectItem(position);
        }
    };
}
