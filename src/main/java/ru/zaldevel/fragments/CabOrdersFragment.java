/*
 * Lists the orders of the current profile, newest first, and opens one in CabOrderFragment on tap.
 * A long press starts a support ActionMode for multi-select deletion. The order history is fetched
 * from ProfileService, restored from saved state, or fetched again on swipe-to-refresh. A static
 * isUpdateRequired flag, set from outside through setUpdateRequired, makes the next
 * onActivityCreated or onResume reload the list. Deletion is a chain: deleteItems deletes the
 * first checked order, deleteOrderByIdListener removes it and calls deleteItems again, and once
 * nothing is left the list is reloaded.
 */
package ru.zaldevel.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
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
import android.widget.Button;
import android.widget.ListView;

import com.briletec.server.data.JsResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.zaldevel.R;
import ru.zaldevel.model.Order;
import ru.zaldevel.model.OrdersArray;
import ru.zaldevel.model.ProfilePersonalData;
import ru.zaldevel.model.Settings;
import ru.zaldevel.screens.adapters.OrdersAdapter;
import ru.zaldevel.server.HelixCallListener;
import ru.zaldevel.server.ProfileService;

public class CabOrdersFragment extends Fragment implements ProfileDataInterface
{
    private static final String KEY_ORDER_ARRAY = "orderArray";
    private static final String KEY_CHECKED_ITEMS = "checkedItems";

    /**
     * Static, so it is shared by all instances and survives recreation. onActivityCreated and
     * onResume each clear it as soon as they act on it, so one request to update causes one
     * reload.
     */
    private static boolean isUpdateRequired = false;

    /**
     * Must be set through setProfile before any orders arrive, because setOrderList filters by
     * profile.getFullName().
     */
    private ProfilePersonalData profile = null;
    private OrdersArray orders = null;
    private OrdersAdapter ordersAdapter = null;

    private SwipeRefreshLayout srlOrders;
    private ListView lvOrders;
    private Button btnAddOrder;

    private String uId = null;

    private ActionMode actionMode = null;
    /**
     * Is replaced by the saved list after recreation; it can become null if the state was saved
     * while no adapter existed, which is why onActivityCreated checks for null.
     */
    private ArrayList<Order> checkedItems = new ArrayList<>();

    public CabOrdersFragment()
    {
        srlOrders = null;
        lvOrders = null;
        btnAddOrder = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_cab_orders, container, false);

        btnAddOrder = view.findViewById(R.id.btn_add_order);
        srlOrders = view.findViewById(R.id.srl_orders);
        lvOrders = view.findViewById(R.id.lv_orders);

        lvOrders.setOnItemLongClickListener(itemLongClickListener);
        btnAddOrder.setOnClickListener(addOrderClickListener);
        srlOrders.setColorSchemeResources(R.color.progress);
        srlOrders.setOnRefreshListener(refreshListener);
        lvOrders.setOnItemClickListener(itemClickListener);

        return view;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Closes the contextual bar so that it does not outlive the fragment; onDestroyActionMode
        // then clears the selection.
        if (actionMode != null)
        {
            actionMode.finish();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        deleteOrderByIdListener.register(this);

        uId = Settings.getInstance().getUserId();

        ordersLoadListener.register(this);

        if (savedInstanceState != null)
        {
            orders = (OrdersArray) savedInstanceState.getSerializable(KEY_ORDER_ARRAY);
            checkedItems = (ArrayList<Order>) savedInstanceState.getSerializable(KEY_CHECKED_ITEMS);
        }

        if (orders == null)
        {
            // The flag is passed to the request first and cleared afterwards, so onResume, which
            // runs next, does not send a second reload.
            ProfileService.getProfileOrdersHistory(uId, isUpdateRequired, true, ordersLoadListener);
            isUpdateRequired = false;
        }
        else
        {
            setOrderList();
        }

        // Restore the selection mode if items were checked before recreation
        if (checkedItems != null && !checkedItems.isEmpty())
        {
            FragmentActivity activity = getActivity();
            if (activity instanceof AppCompatActivity)
            {
                actionMode = ((AppCompatActivity) activity).startSupportActionMode(actionModeCallback);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (isUpdateRequired)
        {
            isUpdateRequired = false;
            ProfileService.getProfileOrdersHistory(uId, true, true, ordersLoadListener);
        }
    }

    @Override
    public void setProfile(ProfilePersonalData data)
    {
        profile = data;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putSerializable(KEY_ORDER_ARRAY, orders);
        if (ordersAdapter != null)
        {
            outState.putSerializable(KEY_CHECKED_ITEMS, ordersAdapter.getCheckedItems());
        }
    }

    /**
     * Requires actionMode to be non-null, because the title shows the number of checked orders
     * through the R.string.selected format.
     */
    private void selectItem(int position)
    {
        ordersAdapter.selectItem(position);

        String title = getString(R.string.selected, ordersAdapter.getCheckedItems().size());
        actionMode.setTitle(title);

        ordersAdapter.notifyDataSetChanged();
    }

    // Deletes checked orders one by one; reloads the list once none are left
    private void deleteItems()
    {
        if (ordersAdapter.getCheckedItems().isEmpty())
        {
            ProfileService.getProfileOrdersHistory(uId, true, true, ordersLoadListener);
        }
        else
        {
            Order order = ordersAdapter.getCheckedItems().get(0);

            // An order with status state 1 is moved to 2 and the profiles screen is marked for
            // update, just as when the order is opened by a tap.
            if (order.getStatusState() == 1)
            {
                order.setStatusState(2);
                CabProfilesFragment.setUpdateRequired();
            }

            ProfileService.deleteOrderById(order.getOrderId(), uId, deleteOrderByIdListener);
        }
    }

    private void setOrderList()
    {
        // Only orders matching the profile's full name are shown; the sorting below works on that
        // filtered array, not on orders itself.
        OrdersArray profileOrders = orders.getOrdersByUser(profile.getFullName());

        // Newest orders first
        Collections.sort(profileOrders, new Comparator<Order>()
        {
            @Override
            public int compare(Order order1, Order order2)
            {
                // Orders without a date come after the dated ones.
                if (order2.getDate() != null && order1.getDate() != null)
                {
                    return order2.getDate().compareTo(order1.getDate());
                }
                else
                {
                    // Boolean.compare sorts false before true. If order1 has a date and order2 has
                    // none, compare(false, true) gives -1 and order1 comes first; two undated
                    // orders compare as 0.
                    return Boolean.compare(order1.getDate() == null, order2.getDate() == null);
                }
            }
        });

        ordersAdapter = new OrdersAdapter(getActivity(), profileOrders, checkedItems);
        lvOrders.setAdapter(ordersAdapter);
    }

    public static boolean isUpdateRequired()
    {
        return isUpdateRequired;
    }

    public static void setUpdateRequired()
    {
        isUpdateRequired = true;
    }

    private HelixCallListener ordersLoadListener = new HelixCallListener()
    {
        @Override
        public void onSuccess(JsResult result)
        {
            super.onSuccess(result);

            // The refresh spinner is stopped on both success and error, even when no data came
            // back.
            srlOrders.setRefreshing(false);

            orders = result.getData(OrdersArray.class);
            if (orders == null)
            {
                return;
            }

            setOrderList();
        }

        @Override
        protected void processError(JsResult result)
        {
            super.processError(result);

            srlOrders.setRefreshing(false);
        }
    };

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback()
    {
        // Set just before the trash action finishes the mode, so onDestroyActionMode keeps the
        // checked list that the running deletion chain still reads.
        boolean isDelete = false;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            mode.getMenuInflater().inflate(R.menu.trash, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            switch (item.getItemId())
            {
            case R.id.action_trash:
                // With nothing checked, trash only closes the mode and makes no server call.
                if (!ordersAdapter.getCheckedItems().isEmpty())
                {
                    isDelete = true;
                    deleteItems();
                }

                mode.finish();
                break;
            default:
                return false;
            }

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            if (!isDelete)
            {
                ordersAdapter.clearSelection();
                ordersAdapter.notifyDataSetChanged();
            }
            isDelete = false;

            // Resetting this field lets the next long press start a new action mode.
            actionMode = null;
        }
    };

    /**
     * A pull-to-refresh always reloads; the third argument is false here, while every other call
     * passes true.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = () -> ProfileService.getProfileOrdersHistory(uId, true, false, ordersLoadListener);

    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener()
    {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
        {
            // While a selection is active, a long press is left unconsumed and selects nothing.
            if (actionMode != null)
            {
                return false;
            }

            if (getActivity() != null && getActivity() instanceof AppCompatActivity)
            {
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
            }
            selectItem(position);

            return true;
        }
    };

    private View.OnClickListener addOrderClickListener = view ->
    {
        // Finishing the mode clears any selection before the add-order screen opens through the
        // parent fragment.
        if (actionMode != null)
        {
            actionMode.finish();
        }

        Fragment parentFragment = getParentFragment();
        if (parentFragment != null)
        {
            CabAddOrderFragment.newInstance(parentFragment);
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) ->
    {
        // In selection mode a tap only changes the checked state and does not open the order.
        if (actionMode != null)
        {
            selectItem(position);
            return;
        }

        Order item = (Order) parent.getItemAtPosition(position);

        if (item.getStatusState() == 1)
        {
            item.setStatusState(2);
            ordersAdapter.notifyDataSetChanged();

            CabProfilesFragment.setUpdateRequired();
        }

        if (getParentFragment() != null && getParentFragment().getFragmentManager() != null)
        {
            // The order is opened through the parent fragment's manager under the R.string.order
            // tag, which uses the first CabOrderFragment.newInstance overload.
            CabOrderFragment.newInstance(getParentFragment().getFragmentManager(), getString(R.string.order), item);
        }
    };

    private HelixCallListener deleteOrderByIdListener = new HelixCallListener(true)
    {
        @Override
        public void onSuccess(JsResult result)
        {
            super.onSuccess(result);

            // Index 0 is the order deleteItems just sent, so removing it moves the chain on to the
            // next checked order.
            ordersAdapter.getCheckedItems().remove(0);

            deleteItems();
        }

        @Override
        protected void processError(JsResult result)
        {
            super.processError(result);

            // An error stops the chain: the rest of the selection is cleared and the list is not
            // reloaded.
            ordersAdapter.clearSelection();
            ordersAdapter.notifyDataSetChanged();
        }
    };
}
