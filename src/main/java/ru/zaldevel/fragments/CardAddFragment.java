/*
 * Lets the user register a service card by entering its code and an order value, then reports the
 * code to a listener the caller supplies once the server accepts it. Pressing the add button hides
 * the keyboard and checks both fields. Only then does it call CardService with the user id that
 * was read when the activity was created. The shared HelixCallListener handles the reply.
 */
package ru.zaldevel.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import ru.zaldevel.model.Settings;
import ru.zaldevel.server.CardService;
import ru.zaldevel.server.HelixCallListener;

public class CardAddFragment extends Fragment {
    public static final String CARD_ADD_TAG = "cardAdd";

    private EditText etCardCode = null;
    private EditText etCardOrder = null;
    private Button btnAddCard = null;

    private String uId = null;

    /**
     * Filled by verifyCard from the trimmed fields. The success callback reads cardCode from here,
     * so it reports the value from the most recent press that passed the checks.
     */
    private String cardCode = null;
    private String cardOrder = null;

    /**
     * Set only through the setter, not the arguments bundle, so a fragment the system recreates
     * has none, and a later success then notifies no one.
     */
    private OnAddCardListener onAddCardListener = null;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View cardAddView = inflater.inflate(R.layout.fragment_card_add, container, false);
        etCardCode = cardAddView.findViewById(R.id.et_card_code);
        etCardOrder = cardAddView.findViewById(R.id.et_card_order);
        btnAddCard = cardAddView.findViewById(R.id.btn_add_card);
        return cardAddView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        uId = Settings.getInstance().getUserId();
        addCardListener.register(this);
        // The click listener is attached only here, after uId has been read, so no press can send
        // a request before the user id is loaded.
        btnAddCard.setOnClickListener(addCardClickListener);
    }

    private View.OnClickListener addCardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UiHelper.hideKeyboard(getActivity() );
            if (verifyCard()) {
                CardService.addServiceCard(uId, cardCode, cardOrder, addCardListener);
            }
        }
    };

    private HelixCallListener addCardListener = new HelixCallListener() {
        @Override
        public void onSuccess(final JsResult response) {
            super.onSuccess(response);
            if (onAddCardListener != null) {
                onAddCardListener.onAdd(cardCode);
            }
        }
    };

    public void setOnAddCardListener(OnAddCardListener listener) {
        onAddCardListener = listener;
    }

    private boolean verifyCard() {
        cardCode = etCardCode.getText().toString().trim();
        cardOrder = etCardOrder.getText().toString().trim();

        // The code is checked first, so with both fields blank only the card-number alert appears.
        // Input made only of whitespace counts as empty because of the trim.
        if (TextUtils.isEmpty(cardCode)) {
            AlertFragment.create()
                    .setMessage(R.string.input_card_number)
                    .show(getActivity());
            return false;
        }
        if (TextUtils.isEmpty(cardOrder)) {
            AlertFragment.create()
                    .setMessage(R.string.input_card_order)
                    .show(getActivity());
            return false;
        }
        return true;
    }

    public static CardAddFragment newInstance(FragmentActivity activity,
                                              OnAddCardListener onAddCardListener) {
        CardAddFragment addCardFragment = new CardAddFragment();
        addCardFragment.setOnAddCardListener(onAddCardListener);
        // Replaces the contents of the details container under CARD_ADD_TAG and commits even if
        // state has already been saved.
        activity.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.details_container, addCardFragment, CARD_ADD_TAG)
                .commitAllowingStateLoss();
        return addCardFragment;
    }

    public interface OnAddCardListener {
        void onAdd(String cardCode);
    }
}
