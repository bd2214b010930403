/*
 * Shows one order's results: the order comes in through the fragment arguments, and the results
 * are fetched from ProfileService or restored from saved state before setData fills the header,
 * the QR image and the expandable result list. Two HelixCallListener fields carry the server
 * replies. resultsLoadListener fills the screen or shows an error alert whose button leaves the
 * screen. fileResultsLoadListener opens FileResultsDialog in the mode the menu stored in isSend.
 * Both listeners are registered before any request is sent, and the alert's button listener is
 * attached again after recreation.
 */
package ru.zaldevel.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briletec.controls.ExpandableListView;
import com.briletec.controls.ImageViewEx;
import com.briletec.controls.MaterialProgressDrawable;
import com.briletec.dialogs.AlertFragment;
import com.briletec.server.data.JsResult;
import com.briletec.utils.UiHelper;

import java.util.Locale;

import ru.zaldevel.R;
import ru.zaldevel.dialogs.FileResultsDialog;
import ru.zaldevel.model.FileResultsArray;
import ru.zaldevel.model.Order;
import ru.zaldevel.model.OrderResultsArray;
import ru.zaldevel.model.Settings;
import ru.zaldevel.model.StringArray;
import ru.zaldevel.screens.adapters.OrderResultsAdapter;
import ru.zaldevel.server.HelixCallListener;
import ru.zaldevel.server.ProfileService;
import ru.zaldevel.utils.HelixUtils;

public class CabOrderFragment extends Fragment
{
    private static final String QR_HOST = "https://chart.apis.google.com";
    /**
     * Three values are filled in by String.format, in order: the view's measured width, its
     * measured height and the order code; the doubled percent sign keeps a literal percent in the
     * output.
     */
    private static final String QR_LINK_FORMAT = "/chart?cht=qr&chs=%dx%d&chld=H%%7C0&chl=%s";
    private static final String KEY_ORDER_RESULTS = "keyOrderResults";
    private static final String KEY_FILE_RESULTS = "keyFileResults";
    private static final String KEY_ORDER = "order";
    /**
     * Tells fileResultsLoadListener which dialog mode to use; saved so the choice survives recreation
     * while a request is pending.
     */
    private static final String KEY_IS_SEND = "isSend";
    private static final String TAG = "tag";

    private TextView tvOrderCode;
    private TextView tvMaterialsCollectionPlace;
    private TextView tvContractNumber;
    private TextView tvFullname;
    private TextView tvGender;
    private TextView tvAge;
    private ExpandableListView lvOrderResults;
    private OrderResultsAdapter adapter;
    private ImageViewEx ivQrCode;

    /**
     * Comes from the fragment arguments in onActivityCreated, so it is null until then.
     */
    private Order order = null;
    /**
     * Null means no results have been loaded yet; onActivityCreated then asks the server instead
     * of calling setData.
     */
    private OrderResultsArray orderResults = null;
    private FileResultsArray fileResults = null;
    private String uId = null;
    private boolean isSend = false;

    public CabOrderFragment()
    {
        tvOrderCode = null;
        tvMaterialsCollectionPlace = null;
        tvContractNumber = null;
        tvFullname = null;
        tvGender = null;
        tvAge = null;
        lvOrderResults = null;
        adapter = null;
        ivQrCode = null;
    }

    /**
     * Used when an order is opened from the orders list: the order is stored as a serializable
     * argument, so it is still there after recreation, and HelixUtils.addDetailsFragment places
     * the fragment under the given tag.
     */
    public static CabOrderFragment newInstance(FragmentManager fragmentManager, String tag, Order order)
    {
        CabOrderFragment cabOrderFragment = new CabOrderFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable(KEY_ORDER, order);

        cabOrderFragment.setArguments(arguments);

        HelixUtils.addDetailsFragment(fragmentManager, cabOrderFragment, tag, false, true);
        return cabOrderFragment;
    }

    /**
     * Unlike the other factory, this one swaps the fragment straight into R.id.details_container,
     * and commitAllowingStateLoss lets the swap go through even after the activity has saved its
     * state.
     */
    public static CabOrderFragment newInstance(FragmentActivity activity, Order order)
    {
        CabOrderFragment cabOrderFragment = new CabOrderFragment();

        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        Bundle arguments = new Bundle();
        arguments.putSerializable(KEY_ORDER, order);

        cabOrderFragment.setArguments(arguments);

        fragmentManager.beginTransaction().replace(R.id.details_container, cabOrderFragment).commitAllowingStateLoss();
        return cabOrderFragment;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_cab_order_results, container, false);

        tvOrderCode = view.findViewById(R.id.tv_order_code);
        tvMaterialsCollectionPlace = view.findViewById(R.id.tv_materials_collection_place);
        tvContractNumber = view.findViewById(R.id.tv_contract_number);
        tvFullname = view.findViewById(R.id.tv_fullname);
        tvGender = view.findViewById(R.id.tv_gender);
        tvAge = view.findViewById(R.id.tv_age);
        lvOrderResults = view.findViewById(R.id.lv_order_results);
        ivQrCode = view.findViewById(R.id.iv_qr_code);

        lvOrderResults.setListClickListener(itemClickListener);

        // Without this flag onCreateOptionsMenu is never called and the review and send items
        // never appear.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        order = (Order) getArguments().getSerializable(KEY_ORDER);
        uId = Settings.getInstance().getUserId();

        // Both listeners are registered before any request is started below, so a reply can never
        // reach a listener that has not been registered.
        resultsLoadListener.register(this);
        fileResultsLoadListener.register(this);

        if (savedInstanceState != null)
        {
            orderResults = (OrderResultsArray) savedInstanceState.getSerializable(KEY_ORDER_RESULTS);
            fileResults = (FileResultsArray) savedInstanceState.getSerializable(KEY_FILE_RESULTS);
            isSend = savedInstanceState.getBoolean(KEY_IS_SEND);

            // A recreated AlertFragment loses the listener object of the old fragment instance, so
            // the dialog is found by TAG and given this instance's positiveListener again.
            AlertFragment alertFragment = (AlertFragment) UiHelper.findDialog(getActivity(), TAG);
            if (alertFragment != null)
            {
                alertFragment.setPositiveListener(positiveListener);
            }
        }

        // After recreation the saved results are reused and no new request is made; on a first
        // start, or when the saved results were null, they are fetched again.
        if (orderResults == null)
        {
            ProfileService.getResultsToHtml(uId,
                                            order.getOrderNumber(),
                                            order.getLastName(),
                                            order.getFirstName(),
                                            order.getMiddleName(),
                                            order.isReady(getActivity()),
                                            resultsLoadListener);
        }
        else
        {
            setData();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putSerializable(KEY_ORDER_RESULTS, orderResults);
        outState.putSerializable(KEY_FILE_RESULTS, fileResults);
        outState.putBoolean(KEY_IS_SEND, isSend);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.order, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        // Both menu items make the same request; only isSend differs, and it has to be set before
        // the call because fileResultsLoadListener reads it when the reply comes in.
        case R.id.review_order:
            isSend = false;
            ProfileService.getResultsToFile(uId, order.getOrderNumber(), order.isReady(getActivity()), fileResultsLoadListener);
            return true;

        case R.id.send_order:
            isSend = true;
            ProfileService.getResultsToFile(uId, order.getOrderNumber(), order.isReady(getActivity()), fileResultsLoadListener);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("deprecation")
    private void setData()
    {
        // A spinning progress drawable stands in as the QR placeholder until setImageUrl delivers
        // the image.
        MaterialProgressDrawable drawable = new MaterialProgressDrawable(ivQrCode);
        drawable.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        drawable.setColorSchemeColors(getResources().getColor(R.color.progress));
        ivQrCode.setImageDrawableDefault(drawable);
        drawable.start();

        // Every header field reads entry 0, so orderResults must hold at least one entry. The QR
        // code is asked for once the view is laid out, at its measured size (results restored
        // after recreation arrive before the layout).
        ivQrCode.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The host can be overridden with the qr.host system property; otherwise QR_HOST
                // is used, and the formatted path from QR_LINK_FORMAT is appended to it.
                ivQrCode.setImageUrl(System.getProperty("qr.host", QR_HOST) + String.format(QR_LINK_FORMAT,
                                                   ivQrCode.getMeasuredWidth(),
                                                   ivQrCode.getMeasuredHeight(),
                                                   orderResults.get(0).getOrderCode()));
            }
        });

        tvOrderCode.setText(orderResults.get(0).getOrderCode());
        tvMaterialsCollectionPlace.setText(orderResults.get(0).getAccountName());
        tvContractNumber.setText(orderResults.get(0).getContractCode());
        tvFullname.setText(order.getFullName());
        // The gender text is lower-cased with the device's default locale before it is shown.
        tvGender.setText(orderResults.get(0).getGender().toLowerCase(Locale.getDefault()));
        tvAge.setText(orderResults.get(0).getAge());

        // The adapter gets the list from filterHIV, not orderResults itself, so the header and the
        // list can be based on different contents.
        adapter = new OrderResultsAdapter(getActivity(), orderResults.filterHIV());
        lvOrderResults.setAdapter(adapter);

        // If there is exactly one non-null group, it is expanded right away, so the user sees its
        // rows without an extra tap.
        if (adapter.getGroupCount() == 1 && adapter.getGroup(0) != null)
        {
            lvOrderResults.expandGroup(0);
        }
    }

    /**
     * Runs when the error alert is confirmed and pops the back stack of this fragment's manager
     * through UiHelper, leaving a screen that has no data to show.
     */
    private DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            UiHelper.popBackStack(getFragmentManager());
        }
    };

    /**
     * A tap on a group header toggles it: an expanded group collapses and a collapsed one expands.
     * Taps on child rows are ignored.
     */
    private ExpandableListView.OnListItemClickListener itemClickListener = new ExpandableListView.OnListItemClickListener()
    {
        @Override
        public void onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
        {
            if (parent.isGroupExpanded(groupPosition))
            {
                parent.collapseGroup(groupPosition);
            }
            else
            {
                parent.expandGroup(groupPosition);
            }
        }

        @Override
        public void onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
        {

        }
    };

    private HelixCallListener resultsLoadListener = new HelixCallListener()
    {
        @Override
        public void onSuccess(JsResult result)
        {
            super.onSuccess(result);
            orderResults = result.getData(OrderResultsArray.class);
            // With no data the screen stays on the placeholder and no alert is shown.
            if (orderResults == null)
            {
                return;
            }

            setData();
        }

        @Override
        protected void processError(JsResult result)
        {
            // The server message is preferred; if it is empty, the string resource carried by the
            // result is shown instead. Both alerts get TAG so that onActivityCreated can find them
            // again.
            if (!TextUtils.isEmpty(result.getMsg()))
            {
                AlertFragment.create().setMessage(result.getMsg()).setPositiveListener(positiveListener).setTag(TAG).show(getActivity());
            }
            else
            {
                AlertFragment.create().setMessage(result.getErrorStringRes()).setPositiveListener(positiveListener).setTag(TAG).show(getActivity());
            }
        }
    };

    private HelixCallListener fileResultsLoadListener = new HelixCallListener()
    {
        @Override
        public void onSuccess(JsResult result)
        {
            super.onSuccess(result);

            StringArray stringResults = result.getData(StringArray.class);
            // A null fileResults means nothing can be shown; the user then gets the
            // results_absence message, and this alert has no listener, so the screen stays open.
            fileResults = FileResultsArray.getFileResults(stringResults);

            if (fileResults != null)
            {
                FileResultsDialog.show(getActivity(), isSend, fileResults);
            }
            else
            {
                AlertFragment.create().setMessage(R.string.results_absence).show(getActivity());
            }
        }
    };
}
