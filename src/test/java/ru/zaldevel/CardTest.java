/*
 * Drives the service card screen through Robolectric against a stub API server. Each test logs in,
 * opens the card screen from the catalog's drawer button, and then works the add form, the
 * pull-to-refresh, the removal or the paged operation history. The tests check what reaches the
 * screen, what Settings keeps as the card code, and how many requests each API route receives. The
 * helpers here build on AppTest's start, next, waitUntil, texts and alert.
 */
package ru.zaldevel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.graphics.drawable.BitmapDrawable;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import ru.zaldevel.model.Settings;
import ru.zaldevel.screens.CatalogActivity;
import stub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The service card and its history. */
public class CardTest extends AppTest {
    /**
     * CARD and ORDER are the card and order numbers the add form sends whenever an add is meant to
     * succeed.
     */
    private static final String CARD = "2000012345678", ORDER = "1602150001";

    /** Logged in, the card screen as the catalog's drawer opens it, showing the add form. */
    private static Activity openCard() throws Exception {
        login();
        Activity catalog = start(CatalogActivity.class, new Intent(RuntimeEnvironment.getApplication(), CatalogActivity.class));
        catalog.findViewById(R.id.btn_card).performClick();
        // next(catalog) takes the activity the drawer click started; the wait then holds until its
        // add form is laid out.
        Activity card = next(catalog);
        waitUntil(() -> card.findViewById(R.id.btn_add_card) != null);
        return card;
    }

    /**
     * Fills both fields and presses the add button without waiting, so the caller waits for
     * whatever the add brings up.
     */
    private static void add(Activity card, String number, String order) {
        ((EditText) card.findViewById(R.id.et_card_code)).setText(number);
        ((EditText) card.findViewById(R.id.et_card_order)).setText(order);
        card.findViewById(R.id.btn_add_card).performClick();
    }

    /** The message of the alert that comes up, which is then closed with its button. */
    private static String alertMessage() {
        waitUntil(() -> alert() != null);
        AlertDialog alert = alert();
        // The button is pressed before the message is read, so the dialog is gone and the next add
        // can raise an alert of its own.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return shadowOf(alert).getMessage().toString();
    }

    @Test
    public void addsRefreshesAndRemovesTheCard() throws Exception {
        Activity card = openCard();
        // A number that differs from CARD only in its last digit goes first, and the stub's answer
        // comes back as a not-found alert.
        add(card, "2000012345670", ORDER);
        assertEquals("Карта 2000012345670 не найдена", alertMessage());
        add(card, CARD, ORDER);
        // "744" is used only as a text the card info shows once loaded, so the wait marks that the
        // add went through.
        waitUntil(() -> texts(card).contains("744"));
        assertEquals(CARD, Settings.getInstance().getServiceCardCode());
        ImageView barcode = card.findViewById(R.id.iv_barcode);
        waitUntil(() -> barcode.getDrawable() instanceof BitmapDrawable);
        assertEquals(CARD, code(barcode));

        // The counters are taken after the card has loaded, so the checks below count only the
        // requests the pull makes: one balance request and one card request.
        AtomicInteger cards = count("/ServiceCard/GetServiceCard"), balances = count("/ServiceCard/GetBallance");
        SwipeRefreshLayout refresh = card.findViewById(R.id.srl_card_info);
        pull(refresh);
        // Waiting for the indicator to stop as well as for the balance request keeps the card
        // count from being read before the refresh ends.
        waitUntil(() -> balances.get() == 1 && !refresh.isRefreshing());
        assertEquals(1, cards.get());

        card.findViewById(R.id.btn_remove_card).performClick();
        waitUntil(() -> alert() != null);
        // Removal first asks for confirmation; only the positive button brings the add form back
        // and clears the code in Settings.
        assertEquals("Удалить карту?", shadowOf(alert()).getMessage());
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> card.findViewById(R.id.btn_add_card) != null);
        assertNull(Settings.getInstance().getServiceCardCode());
    }

    @Test
    public void addFormAsksForTheEmptyField() throws Exception {
        Activity card = openCard();
        // With the number empty the alert names the number, and only once a number is given is the
        // empty order reported.
        add(card, "", ORDER);
        assertEquals("Введите номер карты", alertMessage());
        add(card, CARD, "");
        assertEquals("Введите номер заказа", alertMessage());
    }

    @Test
    public void historyLoadsTheNextPageAtTheEndUntilAShortPage() throws Exception {
        Activity card = openCard();
        add(card, CARD, ORDER);
        waitUntil(() -> texts(card).contains("744"));
        // Counted after the card loads, so only history pages add to it.
        AtomicInteger pages = count("/ServiceCard/GetOperationByCard");
        // A tap on a menu item reaches the fragments' onOptionsItemSelected through onMenuItemSelected.
        card.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(card).getOptionsMenu().findItem(R.id.action_history));
        // The wait checks both that the list exists and that the first page has filled it with 20
        // rows.
        waitUntil(() -> card.findViewById(android.R.id.list) != null && ((ListView) card.findViewById(android.R.id.list)).getCount() == 20);
        ListView list = card.findViewById(android.R.id.list);
        assertTrue(texts(card).containsAll(Arrays.asList("30.11.2026", "+88", "Заказ № 1602150003", "-150")));
        assertEquals(1, pages.get());

        // Selecting row 19, the last of 20, reaches the end and asks for the next page; the stub's
        // second page has five rows, so the count becomes 25.
        list.setSelection(19);
        waitUntil(() -> list.getCount() == 25);
        list.setSelection(24);
        waitUntil(() -> texts(card).contains("24.01.2025"));
        // The sleep and the always-true wait give any further request time to start; a count still
        // at 2 shows that the short page ended the paging.
        Thread.sleep(300);
        waitUntil(() -> true);
        assertEquals(2, pages.get());
    }

    @Test
    public void historyPageThatFailedIsAskedForAgainAtTheEnd() throws Exception {
        Activity card = openCard();
        add(card, CARD, ORDER);
        waitUntil(() -> texts(card).contains("744"));
        // The stub's handler is kept and wrapped, so the second request, the page asked for at the
        // end, fails while the first and any later ones pass through to it.
        ApiServer.Handler page = api.routes.get("/ServiceCard/GetOperationByCard");
        AtomicInteger pages = new AtomicInteger();
        api.routes.put("/ServiceCard/GetOperationByCard", r -> {
            if (pages.incrementAndGet() == 2) throw new ApiServer.Fail("Сервис недоступен");
            return page.handle(r);
        });
        card.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(card).getOptionsMenu().findItem(R.id.action_history));
        waitUntil(() -> card.findViewById(android.R.id.list) != null && ((ListView) card.findViewById(android.R.id.list)).getCount() == 20);
        ListView list = card.findViewById(android.R.id.list);
        list.setSelection(19);
        assertEquals("Сервис недоступен", alertMessage());
        assertEquals(2, pages.get());
        // Scrolling back to the top and down to the end again asks for the failed page once more,
        // and this time its five rows are added.
        list.setSelection(0);
        list.setSelection(19);
        waitUntil(() -> list.getCount() == 25);
    }
}
