/*
 * Shows the user's service card as a drawer screen. It requests the card for the stored user id; a
 * result with a card number stores that number in Settings and shows CardInfoFragment, and a
 * result without one shows CardAddFragment. Adding a card requests the card again.
 */
package ru.zaldevel.screens;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import com.briletec.server.data.JsResult;
import com.briletec.utils.UiHelper;

import ru.zaldevel.R;
import ru.zaldevel.fragments.CardAddFragment;
import ru.zaldevel.fragments.CardInfoFragment;
import ru.zaldevel.model.ServiceCard;
import ru.zaldevel.model.Settings;
import ru.zaldevel.server.CardService;
import ru.zaldevel.server.HelixCallListener;

public class CardActivity extends DrawerActivity {

    public CardActivity() {
        super(R.layout.activity_card);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getServiceCardListener.register(this);
        setTitle(R.string.tab_card_title);

        // Recreated fragments are found by tag and given this activity's listener; in that case no
        // new request is made.
        if (savedInstanceState != null) {
            CardAddFragment cardAddFragment = (CardAddFragment) getSupportFragmentManager().findFragmentByTag("cardAdd");
            CardInfoFragment cardInfoFragment = (CardInfoFragment) getSupportFragmentManager().findFragmentByTag("cardInfo");
            if (cardAddFragment != null) {
                cardAddFragment.setOnAddCardListener(onAddCardListener);
                return;
            } else if (cardInfoFragment != null) {
                cardInfoFragment.setOnAddCardListener(onAddCardListener);
                return;
            }
        }

        // The second argument is true only when no card code is stored yet.
        if (!TextUtils.isEmpty(Settings.getInstance().getUserId()))
            CardService.getServiceCard(Settings.getInstance().getUserId(), TextUtils.isEmpty(Settings.getInstance().getServiceCardCode()), true, getServiceCardListener);
        else
            finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            UiHelper.hideKeyboard(this);
            return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The entered cardNumber is not used here; the card is requested again with true as the second
     * argument.
     */
    private CardAddFragment.OnAddCardListener onAddCardListener = new CardAddFragment.OnAddCardListener() {
        @Override
        public void onAdd(String cardNumber) {
            CardService.getServiceCard(Settings.getInstance().getUserId(), true, true, getServiceCardListener);
        }
    };

    private HelixCallListener getServiceCardListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult result) {
            super.onSuccess(result);
            ServiceCard serviceCard = result.getData(ServiceCard.class);

            if (!TextUtils.isEmpty(serviceCard.getServiceCardCode()))  {
                // The first time a card code arrives, with none stored before, CardInfoFragment is
                // flagged for update before the code is saved.
                if (TextUtils.isEmpty(Settings.getInstance().getServiceCardCode())) CardInfoFragment.setUpdateRequired();
                Settings.getInstance().setServiceCardCode(serviceCard.getServiceCardCode());
                Settings.getInstance().save();
                CardInfoFragment.newInstance(getActivity(), getSupportFragmentManager(), serviceCard, onAddCardListener);

            }
            else CardAddFragment.newInstance(getActivity(), onAddCardListener);
        }
    };
}
