/*
 * Checks the shared request layer through the app's services: a call's answer reaches a listener
 * as a JsResult, which is parsed into a model class, shown in an alert, or answered from cache.
 * Got catches answers without a screen, and one Got is reused for several calls in a test, so
 * await clears its result after each answer. Path counters from count show how many requests each
 * call really sent. The last test works on the database alone, through KbArticle.
 */
package ru.zaldevel;

import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.briletec.server.data.JsResult;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import ru.zaldevel.model.CatalogAnalysesArray;
import ru.zaldevel.model.CatalogAnalysis;
import ru.zaldevel.model.KbArticle;
import ru.zaldevel.model.KbArticleDetails;
import ru.zaldevel.model.OrdersArray;
import ru.zaldevel.server.AuthService;
import ru.zaldevel.server.CatalogService;
import ru.zaldevel.server.HelixCallListener;
import ru.zaldevel.server.ProfileService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The library layer (requests, listeners, cache, database) with the app's services. */
public class FoundationTest extends AppTest {

    /** Bound to no screen: keeps the answer it gets. */
    static class Got extends HelixCallListener {
        /**
         * Set by whichever callback fires; null means no answer has arrived yet.
         */
        JsResult result;

        @Override
        public void onSuccess(JsResult r) {
            result = r;
        }

        @Override
        public void onError(JsResult r) {
            result = r;
        }

        /**
         * Polls until a callback fills result, then clears it so the same Got can wait for the
         * next call. Without the reset, the second await in a test would at once return the
         * earlier answer.
         */
        JsResult await() {
            waitUntil(() -> result != null);
            JsResult r = result;
            result = null;
            return r;
        }
    }

    @Test
    public void serviceResultIsParsedIntoTheCallersClass() {
        Got got = new Got();
        CatalogService.getCatalogItems("Краснодар", 1, got);
        // getData parses the answer's data into the class the caller passes, here the array of
        // catalog items.
        CatalogAnalysesArray items = got.await().getData(CatalogAnalysesArray.class);
        List<String> seen = new ArrayList<>();
        // Title and price are joined so one check covers both, e.g. "Глюкоза 300".
        for (CatalogAnalysis a : items) seen.add(a.getItemTitle() + " " + a.getPrice());
        assertTrue(seen.toString(), seen.contains("Глюкоза 300") && seen.contains("Липидный профиль 1300"));
        assertFalse(seen.toString(), seen.toString().contains("Креатинин"));
    }

    @Test
    public void tokenAndCallRunInOneRequestAndAFailedTokenStopsIt() {
        // Counters per path, read after the calls: one setDeviceToken should send one token
        // request and one set request.
        AtomicInteger tokens = count("/Authorization/GetAuthorizationToken");
        AtomicInteger sets = count("/Authorization/SetDeviceToken");
        Got got = new Got();
        AuthService.setDeviceToken(USER, "device-1", got);
        assertTrue(got.await().isSuccess());
        assertTrue(api.accounts.get(USER).deviceTokens.contains("device-1"));
        assertEquals(1, tokens.get());
        assertEquals(1, sets.get());

        // With this id the token request fails with the message checked below. The set count stays
        // at 1, so no call goes out after a failed token.
        AuthService.setDeviceToken("00000000-0000-0000-0000-000000000000", "device-2", got);
        JsResult failed = got.await();
        assertEquals("Пользователь не найден", failed.getMsg());
        // The token count reaches 2, so each call asks for its own token.
        assertEquals(2, tokens.get());
        assertEquals(1, sets.get());
    }

    @Test
    public void errorAnswerAndStoppedServerShowTheirMessagesInAnAlert() {
        FragmentActivity screen = start(FragmentActivity.class, null);
        // A listener bound to a screen shows the server's error message in an alert. The password
        // is refused with the message checked below.
        AuthService.enter("ivanova@example.com", "0", new HelixCallListener(screen));
        waitUntil(() -> alert() != null);
        assertEquals("Неверный e-mail или пароль", message());
        alert().dismiss();

        // Once the server is stopped, the same call fails on the connection, and the alert shows
        // the app's connection-error string instead of a server message.
        api.stop();
        AuthService.enter("ivanova@example.com", "0", new HelixCallListener(screen));
        waitUntil(() -> alert() != null);
        assertEquals(screen.getString(R.string.error_connection), message());
    }

    /** The alert showing, or null (AppTest.alert() casts a progress dialog when that came last). */
    private static String message() {
        // If no alert is showing, alert() gives null and this line throws.
        return ((TextView) alert().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void cachedAnswerWithinItsPeriodAndOfflineAnswerOnlyWhenTheNetworkFails() {
        AtomicInteger tokens = count("/Authorization/GetAuthorizationToken");
        AtomicInteger orders = count("/Profile/GetProfileOrdersHistory");
        Got got = new Got();
        // The first boolean is the refresh flag set to true further down. With it false, the
        // second call is answered from cache: the token and orders counters both stay at 1 after
        // two calls.
        ProfileService.getProfileOrdersHistory(USER, false, false, got);
        OrdersArray first = got.await().getData(OrdersArray.class);
        assertFalse(first.isEmpty());
        ProfileService.getProfileOrdersHistory(USER, false, false, got);
        assertEquals(first.size(), got.await().getData(OrdersArray.class).size());
        assertEquals(1, tokens.get());
        assertEquals(1, orders.get());

        // refresh: the network is asked; the stored answer stands in only when it fails
        ProfileService.getProfileOrdersHistory(USER, true, false, got);
        assertTrue(got.await().isSuccess());
        assertEquals(2, orders.get());
        // The route now throws an IOException, so the refreshed call fails on the network. It
        // still succeeds, with the stored orders, the same count as the first answer.
        api.routes.put("/Profile/GetProfileOrdersHistory", r -> {
            throw new IOException("network down");
        });
        ProfileService.getProfileOrdersHistory(USER, true, false, got);
        JsResult offline = got.await();
        assertTrue(offline.isSuccess());
        assertEquals(first.size(), offline.getData(OrdersArray.class).size());
    }

    @Test
    public void dbHelperSavesLoadsAndDeletesKbArticles() {
        // The test expects the article table to be empty at its start.
        assertTrue(KbArticle.isEmpty());
        KbArticle article = new KbArticle("06-001", "Глюкоза", false, KbArticleDetails.TYPE_ARTICLE);
        article.setDate("2025-01-10 12:00:00");
        // save(true) is used for new rows and save(false) after a rename; loadName then returns
        // the new name.
        article.save(true);
        new KbArticle("06-002", "Холестерин", false, KbArticleDetails.TYPE_DISEASE).save(true);
        KbArticle.loadArticles();
        // loadArticles splits rows by type into two lists and puts a letter header before each
        // group, so a single article gives "[Г, Глюкоза]".
        assertEquals("[Г, Глюкоза]", names(KbArticle.getArticles()));
        assertEquals("[Х, Холестерин]", names(KbArticle.getDiseases()));
        // Gives a map from hxid to stored date for one type.
        assertEquals("2025-01-10 12:00:00", KbArticle.loadArticlesWithDate(KbArticleDetails.TYPE_ARTICLE).get("06-001"));

        article.setName("Глюкоза в крови");
        article.save(false);
        assertEquals("Глюкоза в крови", KbArticle.loadName("06-001"));
        KbArticle.delete("06-001");
        assertNull(KbArticle.loadName("06-001"));
        // Only one of the two rows was deleted, so the table is not empty.
        assertFalse(KbArticle.isEmpty());
    }

    /**
     * Names include the letter header rows, in list order.
     */
    private static String names(List<KbArticle> list) {
        List<String> names = new ArrayList<>();
        for (KbArticle a : list) names.add(a.getName());
        return names.toString();
    }
}
