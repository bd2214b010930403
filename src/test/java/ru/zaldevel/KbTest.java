/*
 * Checks the knowledge base from the launcher onward. On first start the splash shows a progress
 * bar while the update fills the tables, then opens the catalog; a later start skips the update.
 * The tests cover the article and disease lists with letter headers, search over titles and
 * synonyms, and the article page with its tabs in a WebView. They also check that the update
 * merges rows by date and when an update is due. The helpers walk the view tree: find locates a
 * shown view, tapRow clicks a list row by its text, and page polls the WebView's loaded HTML; row
 * writes table rows directly.
 */
package ru.zaldevel;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.briletec.database.DbHelper;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.zaldevel.model.KbArticle;
import ru.zaldevel.model.KbArticleDetails;
import ru.zaldevel.model.KbManager;
import ru.zaldevel.model.Settings;
import ru.zaldevel.screens.adapters.KbArticlesAdapter;
import stub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The knowledge base: update, lists and search, article page. */
public class KbTest extends AppTest {
    /**
     * Milliseconds in a day, 86,400,000. The 24L makes every product long: 31 * DAY is
     * 2,678,400,000, which is past the int maximum of 2,147,483,647.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** The launcher's splash, created only, so the update's first state can be read. */
    private static ActivityController<? extends Activity> splash() throws Exception {
        // The splash class is read from the package's launch intent, not named. create() alone
        // leaves the activity unstarted, so the state before the update runs can be checked.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ru.zaldevel");
        return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).create();
    }

    /** From the launcher to the catalog. */
    private static Activity catalog() throws Exception {
        // Once started and resumed, the splash finishes itself; next then gives the activity it
        // started.
        Activity splash = splash().start().resume().get();
        waitUntil(splash::isFinishing);
        return next(splash);
    }

    /**
     * The catalog's btn_kb opens the knowledge base; next gives that screen.
     */
    private static Activity kbFromDrawer() throws Exception {
        Activity catalog = catalog();
        catalog.findViewById(R.id.btn_kb).performClick();
        return next(catalog);
    }

    private static <T extends View> T find(View v, Class<T> cls) {
        // Depth-first search that returns the first view of the class that is shown. Hidden views
        // are skipped, and null comes back when none matches.
        if (cls.isInstance(v) && v.isShown()) return cls.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), cls);
            if (t != null) return t;
        }
        return null;
    }

    /** Taps the row that reads the text in a shown list. */
    private static boolean tapRow(View v, String text) {
        // In each shown ListView, the texts of every laid-out row are gathered, and the first row
        // holding the exact text is clicked. Children are only the rows on screen, so the adapter
        // position is the first visible position plus the child index.
        if (v instanceof ListView && v.isShown()) {
            ListView list = (ListView) v;
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> t = new ArrayList<>();
                collectTexts(list.getChildAt(i), t);
                if (t.contains(text)) {
                    return list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                }
            }
        }
        // Recurses into children until some list has a row with the text; false if none does.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (tapRow(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static void tapRow(Activity a, String text) {
        // The text is the assertion message, so a failure names the row that was not found.
        assertTrue(text, tapRow(a.getWindow().getDecorView(), text));
    }

    /** The HTML that the shown article page loads once it contains the text. */
    private static String page(Activity a, String text) {
        // A one-element array lets the lambda keep the last HTML it saw. When there is no shown
        // WebView, or it has loaded nothing, the HTML counts as empty.
        String[] html = new String[1];
        waitUntil(() -> {
            WebView web = find(a.getWindow().getDecorView(), WebView.class);
            html[0] = web == null || shadowOf(web).getLastLoadDataWithBaseURL() == null ? ""
                    : shadowOf(web).getLastLoadDataWithBaseURL().data;
            // Polling goes on until the HTML contains the text; the whole HTML is returned, so
            // callers can check other parts of it.
            return html[0].contains(text);
        });
        return html[0];
    }

    private static List<String> names(List<KbArticle> list) {
        List<String> names = new ArrayList<>();
        for (KbArticle a : list) names.add(a.getName());
        return names;
    }

    /**
     * Writes a row straight to KB_Content with NeedUpdate false. Dates use the stored form with no
     * separator, e.g. "2015-03-1210:20:29", as formatData produces.
     */
    private static void row(String hxid, String title, String date, String type) {
        DbHelper.execute("INSERT INTO KB_Content (HXID, Title, Date, Type, NeedUpdate) VALUES (?, ?, ?, ?, ?)",
                hxid, title, date, type, false);
    }

    @Test
    public void updateWithProgressThenNextStartSkipsIt() throws Exception {
        // First start: at creation the bar shows and the logo does not. After the splash finishes,
        // the bar is at 100 and gone, and both lists hold the updated rows.
        ActivityController<? extends Activity> first = splash();
        ProgressBar bar = first.get().findViewById(R.id.pb_update);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertFalse(first.get().findViewById(R.id.iv_logo).getVisibility() == View.VISIBLE);
        first.start().resume();
        waitUntil(first.get()::isFinishing);
        assertEquals(100, bar.getProgress());
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("CatalogActivity", next(first.get()).getClass().getSimpleName());
        assertTrue(names(KbArticle.getArticles()).contains("Холестерин общий"));
        assertTrue(names(KbArticle.getDiseases()).contains("Сахарный диабет"));

        // An update on the next start would bring the deleted article back.
        KbArticle.delete("06-002");
        // On the second start the logo shows and the bar is gone at creation, and the deleted
        // article stays deleted. So no update ran.
        ActivityController<? extends Activity> second = splash();
        assertEquals(View.GONE, second.get().findViewById(R.id.pb_update).getVisibility());
        assertEquals(View.VISIBLE, second.get().findViewById(R.id.iv_logo).getVisibility());
        second.start().resume();
        waitUntil(second.get()::isFinishing);
        assertEquals("CatalogActivity", next(second.get()).getClass().getSimpleName());
        assertFalse(names(KbArticle.getArticles()).contains("Холестерин общий"));
        assertTrue(names(KbArticle.getArticles()).contains("Глюкоза"));
    }

    @Test
    public void tabsAndSearchWithATextThatMatchesNothing() throws Exception {
        Activity kb = kbFromDrawer();
        assertEquals("KbActivity", kb.getClass().getSimpleName());
        // The analyses list shows first, with letter headers among the rows.
        assertTrue(texts(kb).containsAll(Arrays.asList("Г", "Глюкоза", "К", "Клинический анализ крови")));
        kb.findViewById(R.id.btn_diseases).performClick();
        // The diseases tab swaps the list: disease rows appear and the analysis "Глюкоза" is gone.
        waitUntil(() -> texts(kb).containsAll(Arrays.asList("А", "Анемия", "Атеросклероз", "Гипотиреоз")));
        assertFalse(texts(kb).contains("Глюкоза"));
        kb.findViewById(R.id.btn_analyzes).performClick();

        SearchView search = find(kb.getWindow().getDecorView(), SearchView.class);
        // The search field opens from its own button; each setText then filters the shown list.
        search.findViewById(android.support.v7.appcompat.R.id.search_button).performClick();
        EditText field = search.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        field.setText("хол");
        waitUntil(() -> texts(kb).containsAll(Arrays.asList("Х", "Холестерин общий")));
        assertFalse(texts(kb).contains("Глюкоза"));
        field.setText("щщщ");
        waitUntil(() -> !texts(kb).contains("Холестерин общий"));
        // With no match, only the two tab labels lead the texts and no letter header is left.
        assertEquals(Arrays.asList("Анализы", "Заболевания"), texts(kb).subList(0, 2));
        assertFalse(texts(kb).contains("Х"));
        // Clearing the text brings back the full list.
        field.setText("");
        waitUntil(() -> texts(kb).contains("Глюкоза"));
    }

    @Test
    public void articleTabsAndALinkToAnotherArticle() throws Exception {
        Activity kb = kbFromDrawer();
        tapRow(kb, "Глюкоза");
        // The Brief tab's HTML links to another item by a relative "item/1004" href.
        assertTrue(page(kb, "основной источник энергии").contains("<a href=\"item/1004\">"));
        assertTrue(texts(kb).containsAll(Arrays.asList("Кратко", "Подробно", "Интерпретация", "Дополнительно")));
        kb.findViewById(R.id.btn_details).performClick();
        page(kb, "регулируется инсулином");
        kb.findViewById(R.id.btn_int).performClick();
        page(kb, "4,1–5,9 ммоль/л");
        // Fetched once from the stand-in, then kept.
        KbArticleDetails stored = KbArticleDetails.loadDetails("06-001");
        // Once fetched, the details are stored with NeedUpdate false. The extra-info text is
        // stored too, although its tab was never opened.
        assertFalse(stored.getNeedUpdate());
        assertTrue(stored.getAdditionalInfo().contains("приём пищи"));

        WebView web = find(kb.getWindow().getDecorView(), WebView.class);
        // The page's own WebViewClient is handed an item link. The linked article, id 1004, opens
        // with the tab panel hidden and its title shown.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://info/item/1004");
        page(kb, "повышен уровень глюкозы");
        assertEquals(View.GONE, kb.findViewById(R.id.ll_tab_panel).getVisibility());
        assertTrue(texts(kb).contains("Сахарный диабет"));
    }

    @Test
    public void articleAnsweredWithoutOneTextShowsTheOthers() throws Exception {
        // The handler wraps the route's own answer and removes AdditionalInfo from it, keeping the
        // other texts.
        ApiServer.Handler info = api.routes.get("/Kb/GetKbItemInfo");
        api.routes.put("/Kb/GetKbItemInfo", r -> {
            Map<?, ?> article = (Map<?, ?>) info.handle(r);
            article.remove("AdditionalInfo");
            return article;
        });
        Activity kb = kbFromDrawer();
        tapRow(kb, "Глюкоза");
        page(kb, "основной источник энергии");
        kb.findViewById(R.id.btn_add).performClick();
        // The tab whose text is missing loads an empty HTML document, exactly as shown.
        assertEquals("<html><head></head><body></body></html>", page(kb, "<body></body>"));
    }

    @Test
    public void catalogAnalysisButtonOpensTheArticle() throws Exception {
        // The region is set before the catalog starts.
        Settings.getInstance().setRegion("Москва");
        Activity catalog = catalog();
        waitUntil(() -> texts(catalog).contains("Биохимия крови"));
        tapRow(catalog, "Биохимия крови");
        waitUntil(() -> texts(catalog).contains("Глюкоза"));
        tapRow(catalog, "Глюкоза");
        // The analysis card shows its hxid and title in brackets, and a button that opens it in
        // the knowledge base.
        waitUntil(() -> texts(catalog).containsAll(Arrays.asList("[06-001] Глюкоза", "Открыть в справочнике")));
        catalog.findViewById(R.id.btn_show_in_helix).performClick();
        // The button finishes the catalog, and the next screen shows the article on its Brief tab.
        assertTrue(catalog.isFinishing());
        Activity kb = next(catalog);
        page(kb, "основной источник энергии");
        assertTrue(texts(kb).contains("Кратко"));
    }

    @Test
    public void updateAddsUpdatesByNewerDateKeepsEqualDateDeletesUnlisted() {
        // Local rows before the update. 06-001 is older than the served one, so it is replaced and
        // marked NeedUpdate. 06-002's date is equal, so it keeps its local title. 99-999 is absent
        // from the answer, so it is deleted. 1003 keeps its local title.
        row("06-001", "Старое", "2015-03-1210:20:29", "Article");
        row("06-002", "Равное", "2015-04-0209:15:00", "Article");
        row("99-999", "Снятое", "2015-01-0100:00:00", "Article");
        row("1003", "Малокровие", "2015-05-0712:00:00", "Disease");
        new KbManager().update();
        assertEquals("Глюкоза", KbArticle.loadName("06-001"));
        assertTrue(KbArticleDetails.loadDetails("06-001").getNeedUpdate());
        assertEquals("Равное", KbArticle.loadName("06-002"));
        assertFalse(KbArticleDetails.loadDetails("06-002").getNeedUpdate());
        assertNull(KbArticle.loadName("99-999"));
        // Rows the answer lists that are not stored yet, 08-001 and 1004, are added.
        assertEquals("ТТГ (тиреотропный гормон)", KbArticle.loadName("08-001"));
        assertEquals("Малокровие", KbArticle.loadName("1003"));
        assertEquals("Сахарный диабет", KbArticle.loadName("1004"));
        // The disease's date is stored in the trimmed form.
        assertEquals("2015-05-0812:00:00", KbArticle.loadArticlesWithDate("Disease").get("1004"));
    }

    @Test
    public void formatDataTrimsTheDateAndKeysByIdWithoutHxid() {
        // HXID is empty here, so formatData takes the ID, "1001". The date
        // "2015-05-05T12:00:00.000" becomes "2015-05-0512:00:00": the T is dropped and the
        // fraction cut.
        KbArticle disease = new Gson().fromJson(
                "{\"ID\":\"1001\",\"HXID\":\"\",\"Date\":\"2015-05-05T12:00:00.000\"}", KbArticle.class);
        disease.formatData();
        assertEquals("1001", disease.getHxid());
        assertEquals("2015-05-0512:00:00", disease.getDate());
        KbArticle article = new Gson().fromJson(
                "{\"ID\":\"101\",\"HXID\":\"06-001\",\"Date\":\"2015-03-12T10:20:30.123\"}", KbArticle.class);
        // A non-empty HXID is kept as the key, and ".123" is cut from the time.
        article.formatData();
        assertEquals("06-001", article.getHxid());
        assertEquals("2015-03-1210:20:30", article.getDate());
    }

    @Test
    public void updateIsRequiredWhenTheTableIsEmptyOrAfter30Days() {
        // The last update is now, but the table is empty, so an update is due anyway.
        Settings.getInstance().setLastKbUpdate(System.currentTimeMillis());
        assertTrue(KbManager.isUpdateRequired());
        row("06-001", "Глюкоза", "2015-03-1210:20:30", "Article");
        assertFalse(KbManager.isUpdateRequired());
        // 29 days after the last update none is due; at 31 days one is.
        Settings.getInstance().setLastKbUpdate(System.currentTimeMillis() - 29 * DAY);
        assertFalse(KbManager.isUpdateRequired());
        Settings.getInstance().setLastKbUpdate(System.currentTimeMillis() - 31 * DAY);
        assertTrue(KbManager.isUpdateRequired());
    }

    @Test
    public void letterHeadersAndFilterOverTitlesAndSynonyms() {
        // The update fills the tables. Synonyms are inserted straight into the database, and
        // loadSynonyms reads them.
        new KbManager().update();
        DbHelper.execute("INSERT INTO RussianSynonyms (HXID, Synonym) VALUES (?, ?)", "06-001", "Сахар крови");
        DbHelper.execute("INSERT INTO EnglishSynonyms (HXID, Synonym) VALUES (?, ?)", "06-002", "Cholesterol");
        DbHelper.execute("INSERT INTO RussianSynonyms (HXID, Synonym) VALUES (?, ?)", "1004", "Диабет 2 типа");
        KbArticle.loadArticles();
        KbArticle.loadSynonyms();
        // Each first letter is a header row before its group: 4 headers and 4 articles give 8
        // rows.
        assertEquals(Arrays.asList("Г", "Глюкоза", "К", "Клинический анализ крови",
                "Т", "ТТГ (тиреотропный гормон)", "Х", "Холестерин общий"), names(KbArticle.getArticles()));
        assertEquals(Arrays.asList("А", "Анемия", "Атеросклероз", "Г", "Гипотиреоз", "С", "Сахарный диабет"),
                names(KbArticle.getDiseases()));

        // The adapter filters over titles and synonyms. "сахар" finds 06-001 through its Russian
        // synonym "Сахар крови", and "CHOL" finds 06-002 through "Cholesterol", so case does not
        // matter.
        KbArticlesAdapter adapter = new KbArticlesAdapter(RuntimeEnvironment.getApplication(),
                KbArticle.getArticles(), KbArticle.getArticleSynonyms());
        assertEquals(Arrays.asList("Г", "Глюкоза"), filter(adapter, "сахар"));
        assertEquals(Arrays.asList("Х", "Холестерин общий"), filter(adapter, "CHOL"));
        // "ИН" matches inside two titles; each match keeps its letter header.
        assertEquals(Arrays.asList("К", "Клинический анализ крови", "Х", "Холестерин общий"), filter(adapter, "ИН"));
        // Empty text shows all 8 rows, and the source list is still 8 after filtering.
        assertEquals(8, filter(adapter, "").size());
        assertEquals(8, KbArticle.getArticles().size());
        KbArticlesAdapter diseases = new KbArticlesAdapter(RuntimeEnvironment.getApplication(),
                KbArticle.getDiseases(), KbArticle.getDiseaseSynonyms());
        // "типа" matches only the synonym "Диабет 2 типа" of disease 1004.
        assertEquals(Arrays.asList("С", "Сахарный диабет"), filter(diseases, "типа"));
    }

    private static List<String> filter(KbArticlesAdapter adapter, String text) {
        // A one-element flag is set by the filter's completion callback; the rows are read only
        // after it.
        boolean[] done = new boolean[1];
        adapter.getFilter().filter(text, count -> done[0] = true);
        waitUntil(() -> done[0]);
        List<KbArticle> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) shown.add(adapter.getItem(i));
        return names(shown);
    }
}
