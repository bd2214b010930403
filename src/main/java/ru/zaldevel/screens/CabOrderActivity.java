/*
 * Shows one order from the user's order history, picked by the order code in the launching intent.
 * Without an order code or a stored user id it opens CabinetActivity and closes. Otherwise it
 * loads the history, finds the order by number and shows it in a CabOrderFragment. The found order
 * is kept across recreation, and a new intent drops the current view and loads the new code. The
 * action bar title follows the top back-stack entry's breadcrumb.
 */
package ru.zaldevel.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;

import com.briletec.server.data.JsResult;
import com.briletec.utils.UiHelper;

import ru.zaldevel.R;
import ru.zaldevel.dialogs.FileResultsDialog;
import ru.zaldevel.fragments.CabOrderFragment;
import ru.zaldevel.model.Order;
import ru.zaldevel.model.OrdersArray;
import ru.zaldevel.model.Settings;
import ru.zaldevel.server.HelixCallListener;
import ru.zaldevel.server.ProfileService;

public class CabOrderActivity extends AppCompatActivity {

    /**
     * Bundle key for the order saved in onSaveInstanceState.
     */
    private static final String KEY_ORDER = "order";
    /**
     * Intent extra that callers set to the order number to show.
     */
    public static final String KEY_ORDER_CODE = "orderCode";

    private String uId = null;
    private String orderCode = null;
    private Order order = null;

    private FragmentManager fm = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cab_order);
        getProfileOrdersListener.register(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.order));

        fm = getSupportFragmentManager();
        fm.addOnBackStackChangedListener(backStackListener);

        uId = Settings.getInstance().getUserId();

        orderCode = getIntent().getStringExtra(KEY_ORDER_CODE);
        // Either value missing sends the user to the cabinet screen; the return skips the loading
        // below.
        if (TextUtils.isEmpty(orderCode) || TextUtils.isEmpty(Settings.getInstance().getUserId())) {
            UiHelper.showActivity(this, CabinetActivity.class);
            finish();
            return;
        }

        // Restores the order found earlier so the history is not requested again; the request runs
        // only when nothing was restored.
        if (savedInstanceState != null) order = (Order) savedInstanceState.getSerializable(KEY_ORDER);
        if (order == null)
            ProfileService.getProfileOrdersHistory(uId, true, true, getProfileOrdersListener);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Pops one back-stack entry and dismisses any FileResultsDialog before the new order is
        // loaded.
        if (fm.getBackStackEntryCount() > 0) fm.popBackStack();

        FileResultsDialog results = UiHelper.findDialog(this, FileResultsDialog.class);
        if (results != null) results.dismiss();

        orderCode = intent.getStringExtra(KEY_ORDER_CODE);
        // An empty code closes the screen rather than keeping the old order.
        if (TextUtils.isEmpty(orderCode)) finish();
        else ProfileService.getProfileOrdersHistory(uId, true, true, getProfileOrdersListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateTitle();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_ORDER, order);
    }

    @Override
    public void onBackPressed() {
        // With back-stack entries, Back pops one; on an empty stack it opens the cabinet screen
        // and closes this one.
        if (fm.getBackStackEntryCount() > 0) super.onBackPressed();
        else {
            UiHelper.showActivity(this, CabinetActivity.class);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Searches the loaded history for the current orderCode; if it is absent the activity closes.
     */
    private HelixCallListener getProfileOrdersListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult result) {
            super.onSuccess(result);
            OrdersArray array = result.getData(OrdersArray.class);
            order = array.getOrderByOrderNumber(orderCode);

            if (order != null) showCabOrder();
            else finish();
        }
    };

    private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            updateTitle();
        }
    };

    private void updateTitle() {
        int count = fm.getBackStackEntryCount();
        CharSequence title;
        // The breadcrumb title of the top entry is shown; with an empty stack the activity's own
        // title is used.
        if (count > 0) title = fm.getBackStackEntryAt(count - 1).getBreadCrumbTitle();
        else title = getTitle();
        getSupportActionBar().setTitle(title);
    }

    private void showCabOrder() {
        CabOrderFragment.newInstance(this, order);
    }
}
