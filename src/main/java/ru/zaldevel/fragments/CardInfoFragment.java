/*
 * Shows a stored service card with its barcode image, balance and blocked flag, plus
 * swipe-to-refresh, a history menu action and a remove-card button. The card arrives in the
 * fragment arguments from newInstance. onActivityCreated either redraws from a balance kept in
 * saved state or asks CardService for it, and cardBalanceListener then fills the views through
 * setData. A refresh reloads the card first and then its balance. Removing the card, either after
 * confirmation or when the server returns no card code, clears the stored code in Settings and
 * switches to CardAddFragment.
 */
package ru.zaldevel.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.briletec.controls.ImageViewEx;
import com.briletec.controls.MaterialProgressDrawable;
import com.briletec.dialogs.AlertFragment;
import com.briletec.server.data.JsResult;
import com.briletec.utils.UiHelper;

import ru.zaldevel.R;
import ru.zaldevel.model.Order;
import ru.zaldevel.model.ServiceCard;
import ru.zaldevel.model.Settings;
import ru.zaldevel.server.CardService;
import ru.zaldevel.server.HelixCallListener;

public class CardInfoFragment extends Fragment {

    public static final String CARD_INFO_TAG = "cardInfo";

    /**
     * Tag of the removal confirmation dialog. It is used both to show the dialog and to find it
     * again after recreation, so its buttons can be wired to this instance.
     */
    private static final String TAG = "tag";
    private static final String KEY_CARD = "card";
    private static final String KEY_BALANCE = "balance";

    private static final String BARCODE_HOST = "https://www.barcodesinc.com";
    private static final String BARCODE_LINK_FORMAT = "/generator/image.php?code=%s&style=196&type=C128A&width=%d&height=%d&xres=1&font=4";
    private static final int WIDTH_BARCODE = 230;
    private static final int HEIGHT_BARCODE = 100;
    /**
     * Static, so it is shared by every instance. setUpdateRequired sets it, and the next
     * onActivityCreated that has to fetch a balance passes it along and then resets it.
     */
    private static boolean isUpdateRequired = false;

    private SwipeRefreshLayout srlCardInfo = null;
    private ImageViewEx ivBarcode = null;
    private TextView tvCardBalance = null;
    private TextView tvCardBlocked = null;
    private Button btnRemoveCard = null;

    private String uId = null;
    private ServiceCard serviceCard = null;
    private String balance = null;

    /**
     * Not kept in the bundle, so after the system recreates the fragment this is null unless it is
     * set again. removeCard hands it to CardAddFragment.
     */
    private CardAddFragment.OnAddCardListener onAddCardListener = null;

    public void setOnAddCardListener(CardAddFragment.OnAddCardListener onAddCardListener) {
        this.onAddCardListener = onAddCardListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_card_info, container, false);
        srlCardInfo = view.findViewById(R.id.srl_card_info);
        ivBarcode = view.findViewById(R.id.iv_barcode);
        tvCardBalance = view.findViewById(R.id.tv_card_balance);
        tvCardBlocked = view.findViewById(R.id.tv_card_blocked);
        btnRemoveCard = view.findViewById(R.id.btn_remove_card);

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read once and used by the balance and removal requests; the refresh listener reads the
        // user id from Settings again instead.
        uId = Settings.getInstance().getUserId();

        // Registered before any request below is sent, so the callbacks can arrive at this
        // fragment.
        getServiceCardListener.register(this);
        removeCardListener.register(this);
        cardBalanceListener.register(this);

        srlCardInfo.setColorSchemeResources(R.color.progress);
        srlCardInfo.setOnRefreshListener(refreshListener);

        btnRemoveCard.setOnClickListener(removeCardClickListener);

        serviceCard = (ServiceCard) getArguments().getSerializable(KEY_CARD);

        // Without a card there is nothing to draw, so no balance is requested. The listeners and
        // click handlers above stay set.
        if (serviceCard == null) {
            return;
        }

        if (savedInstanceState != null) {
            balance = savedInstanceState.getString(KEY_BALANCE);

            // The dialog is restored by its tag, and its buttons are pointed at this instance's
            // listeners rather than those of the instance that showed it.
            AlertFragment dialog = (AlertFragment) UiHelper.findDialog(getActivity(), TAG);
            if (dialog != null) {
                dialog.setPositiveListener(positiveListener);
                dialog.setNegativeListener(negativeListener);
            }
        }

        // A non-empty balance can only come from the saved state at this point, so a restored
        // fragment redraws without a network call; otherwise the balance is fetched.
        if (!TextUtils.isEmpty(balance)) {
            setData();

        } else {
            CardService.getBalance(uId, isUpdateRequired, true, cardBalanceListener);
            // Cleared right after the request, so only one fetch ever passes the pending update
            // flag.
            isUpdateRequired = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_BALANCE, balance);
        // Stops the spinner so that a refresh cut off by the state save does not show as still
        // running.
        srlCardInfo.setRefreshing(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.history, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_history) {
            return super.onOptionsItemSelected(item);
        }

        CardHistoryFragment.newInstance(getFragmentManager(), getString(R.string.box_history), serviceCard.getServiceCardCode());
        return true;
    }

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener()
    {
        @Override
        public void onRefresh()
        {
            // A pull refreshes the card itself, not only the balance; getServiceCardListener then
            // chains the balance request, and cardBalanceListener stops the spinner.
            CardService.getServiceCard(Settings.getInstance().getUserId(), true, false, getServiceCardListener);
        }
    };

    /**
     * Needs serviceCard and a balance string that Float.valueOf can parse. The blocked notice is
     * shown only when the card state equals 2, and nothing here hides it again.
     */
    private void setData() {
        if (serviceCard.getStateCard() == 2) {
            tvCardBlocked.setVisibility(View.VISIBLE);
        }

        // A spinner drawable serves as the placeholder while the barcode image loads.
        MaterialProgressDrawable progress = new MaterialProgressDrawable(ivBarcode);
        progress.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        progress.setColorSchemeColors(getResources().getColor(R.color.progress));
        ivBarcode.setImageDrawableDefault(progress);
        progress.start();
        // The host can be overridden with the system property "barcode.host". The format takes the
        // card code, then width 230 and height 100, in that order.
        ivBarcode.setImageUrl(System.getProperty("barcode.host", BARCODE_HOST) + String.format(BARCODE_LINK_FORMAT, serviceCard.getServiceCardCode(), WIDTH_BARCODE, HEIGHT_BARCODE));

        tvCardBalance.setText(Order.getFormattedCostFloat(Float.valueOf(balance)));
    }

    private HelixCallListener getServiceCardListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult result) {
            super.onSuccess(result);
            // The card from the server replaces the one passed in the arguments.
            serviceCard = result.getData(ServiceCard.class);

            // With a code, the code is saved, the updated card is written back into the arguments
            // so a recreated fragment reads it, and the balance is fetched.
            if (!TextUtils.isEmpty(serviceCard.getServiceCardCode())) {
                Settings.getInstance().setServiceCardCode(serviceCard.getServiceCardCode());
                Settings.getInstance().save();
                getArguments().putSerializable(KEY_CARD, serviceCard);
                CardService.getBalance(uId, true, false, cardBalanceListener);

            } else {
                // An empty code means no card is left, so the stored code is cleared and the
                // screen switches to adding a card.
                Settings.getInstance().setServiceCardCode(null);
                Settings.getInstance().save();

                removeCard();
            }
        }

        @Override
        protected void processError(JsResult result) {
            super.processError(result);
            // On failure only the spinner stops; the card and balance already shown stay as they
            // are.
            srlCardInfo.setRefreshing(false);
        }
    };

    private HelixCallListener cardBalanceListener = new HelixCallListener()
    {
        @Override
        public void onSuccess(JsResult result)
        {
            super.onSuccess(result);
            // Kept as a string so it can go into the saved-state bundle unchanged; setData
            // converts it for display.
            balance = result.getData(String.class);

            setData();
            srlCardInfo.setRefreshing(false);
        }

        @Override
        protected void processError(JsResult result) {
            super.processError(result);
            srlCardInfo.setRefreshing(false);
        }
    };

    private View.OnClickListener removeCardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertFragment.create()
                    .setMessage(R.string.remove_card_confirm)
                    .setPositiveText(R.string.confirm_yes)
                    .setPositiveListener(positiveListener)
                    .setNegativeText(R.string.confirm_no)
                    .setNegativeListener(negativeListener)
                    .setTag(TAG)
                    .show(getActivity());
        }
    };

    private DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Sends the current card's code. Only success is handled, in removeCardListener; on an
            // error the card stays on screen.
            CardService.removeServiceCard(uId, serviceCard.getServiceCardCode(), removeCardListener);
        }
    };
    private DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            dialog.dismiss();
        }
    };

    private HelixCallListener removeCardListener = new HelixCallListener()
    {
        @Override
        public void onSuccess(JsResult result)
        {
            super.onSuccess(result);
            Settings.getInstance().setServiceCardCode(null);
            Settings.getInstance().save();

            removeCard();
        }
    };

    /**
     * If a fragment tagged "cardAdd" already exists, it is removed; otherwise a new
     * CardAddFragment is created with the stored add listener. commitAllowingStateLoss lets this
     * run from a network callback even after the state has been saved.
     */
    private void removeCard() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        CardAddFragment fragment = (CardAddFragment) fm.findFragmentByTag("cardAdd");
        if (fragment != null) {
            fm.beginTransaction()
                    .remove(fragment)
                    .commitAllowingStateLoss();

        } else {
            CardAddFragment.newInstance(getActivity(), onAddCardListener);
        }
    }

    /**
     * Puts the card into the arguments and replaces whatever is in details_container, under
     * CARD_INFO_TAG and with the card tab title as breadcrumb. It returns the new fragment.
     */
    public static CardInfoFragment newInstance(Context context, FragmentManager fragmentManager, ServiceCard serviceCard, CardAddFragment.OnAddCardListener onAddCardListener)
    {
        CardInfoFragment cardInfoFragment = new CardInfoFragment();
        String title = context.getString(R.string.tab_card_title);

        Bundle args = new Bundle();
        args.putSerializable(KEY_CARD, serviceCard);
        cardInfoFragment.setArguments(args);

        cardInfoFragment.setOnAddCardListener(onAddCardListener);

        fragmentManager.beginTransaction()
                .replace(R.id.details_container, cardInfoFragment, CARD_INFO_TAG)
                .setBreadCrumbTitle(title)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commitAllowingStateLoss();

        return cardInfoFragment;
    }

    /**
     * Makes the next balance fetch from onActivityCreated pass true as its update argument.
     */
    public static void setUpdateRequired() {
        isUpdateRequired = true;
    }
}
