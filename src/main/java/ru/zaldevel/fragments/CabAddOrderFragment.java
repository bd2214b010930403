/*
 * Lets the user attach an existing order to their profile history by entering its number. A button
 * click checks the field, hides the keyboard, disables the button and sends the request with the
 * user id read in onActivityCreated. On success both order lists are marked for refresh and the
 * screen is closed. On error the button is enabled again and the user gets a connection message, a
 * format alert or a not-found dialog.
 */
package ru.zaldevel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.briletec.dialogs.AlertFragment;
import com.briletec.server.data.JsResult;
import com.briletec.utils.UiHelper;

import ru.zaldevel.R;
import ru.zaldevel.dialogs.OrderIsNotFoundDialog;
import ru.zaldevel.model.Settings;
import ru.zaldevel.server.HelixCallListener;
import ru.zaldevel.server.ProfileService;
import ru.zaldevel.utils.HelixUtils;

public class CabAddOrderFragment extends Fragment {

    private EditText etOrderNumber = null;
    private Button btnAddOrder = null;

    /**
     * Read in onActivityCreated, so a click before that sends a null id.
     */
    private String uId = null;
    private String orderNumber = null;

    private View.OnClickListener addOrderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (TextUtils.isEmpty(etOrderNumber.getText())) {
                AlertFragment.create()
                        .setMessage(R.string.validate_order_number)
                        .show(getActivity());
                return;
            }
            orderNumber = etOrderNumber.getText().toString();
            if (TextUtils.isEmpty(orderNumber)) {
                return;
            }

            UiHelper.hideKeyboard(getActivity());
            // Disabling the button blocks repeated submits until a reply re-enables it or the
            // screen is closed.
            btnAddOrder.setClickable(false);
            ProfileService.addProfileOrderToHistory(uId, orderNumber, newOrderIsAddedListener);
        }
    };
    private HelixCallListener newOrderIsAddedListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult jsResult) {
            super.onSuccess(jsResult);
            // Both order lists are only flagged here and refresh the next time they load.
            CabPreOrdersFragment.setUpdateRequired();
            CabOrdersFragment.setUpdateRequired();
            UiHelper.popBackStack(CabAddOrderFragment.this.getFragmentManager());
        }

        @Override
        protected void processError(JsResult jsResult) {
            btnAddOrder.setClickable(true);
            String msg = jsResult.getMsg();
            // Connection failures keep the base listener's handling; any other error is told apart
            // only by the server message text.
            if ("ConnectionError".equals(jsResult.getStatus())) {
                super.processError(jsResult);
            } else if (msg.equals(CabAddOrderFragment.this.getString(R.string.wrong_format))) {
                AlertFragment.create()
                        .setMessage(msg)
                        .show(getActivity());
            } else {
                new OrderIsNotFoundDialog(CabAddOrderFragment.this, CabAddOrderFragment.this.getString(R.string.order_is_not_found))
                        .show();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cab_add_order, container, false);

        etOrderNumber = view.findViewById(R.id.et_order_number);
        btnAddOrder = view.findViewById(R.id.btn_add);
        btnAddOrder.setOnClickListener(addOrderClickListener);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        uId = Settings.getInstance().getUserId();

        newOrderIsAddedListener.register(this);
    }

    /**
     * Opens the fragment as a details screen in the parent's fragment manager, titled with the
     * add_order string.
     */
    public static CabAddOrderFragment newInstance(Fragment parent) {
        CabAddOrderFragment fragment = new CabAddOrderFragment();
        HelixUtils.addDetailsFragment(parent.getFragmentManager(),
                fragment,
                parent.getString(R.string.add_order),
                false,
                true);

        return fragment;
    }
}
