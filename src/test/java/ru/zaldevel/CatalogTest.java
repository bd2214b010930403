/*
 * Tests the catalog screen with Robolectric: the region question built from the last known
 * location and the permission answer, folder and search lists priced for the region, the analysis
 * page with its purchase controls and its link out, the basket panel, and the sort that puts
 * complex analyses first. State carries through the Settings singleton, which tests set through
 * region() and login() before starting an activity, and through the stub's basket, which put()
 * fills. The private helpers read the UI by walking only the shown views: rows() turns the last
 * shown ListView into one string per row, and tap() clicks the row that starts with a given text.
 */
package ru.zaldevel;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briletec.server.data.JsResult;
import com.briletec.server.listeners.SimpleCallListener;
import com.briletec.utils.UiHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import ru.zaldevel.model.CatalogAnalysesArray;
import ru.zaldevel.model.CatalogAnalysis;
import ru.zaldevel.model.Settings;
import ru.zaldevel.screens.CatalogActivity;
import ru.zaldevel.screens.SplashActivity;
import ru.zaldevel.server.PreOrderService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The catalog and the rules it rests on. */
public class CatalogTest extends AppTest {
    /**
     * Both location permissions, in the order the activity must request them; answerPermissions
     * asserts that order and answers both with the same result.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /** Settings is a static singleton that outlives a test: each test starts as a first run, logged out. */
    @Test
    public void regionOfLastLocationOfferedAndSavedWithYes() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Activity.LOCATION_SERVICE);
        // The two fixes differ in time, GPS 1000 and network 2000, and the question the test
        // expects names the city of the later, network fix.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(55.755826, 37.6173, 1000));
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(59.93, 30.31, 2000));
        CatalogActivity a = catalog();
        // The activity asks for location on start; granting it here lets it read the last known
        // locations set above.
        answerPermissions(a, true);
        waitUntil(() -> regionDialog(a) != null);
        assertEquals("Ваш регион — Санкт-Петербург?", shadowOf(regionDialog(a)).getMessage().toString());
        regionDialog(a).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An always-true wait is used throughout this file to let queued work run once, so the
        // answer is saved before Settings is read.
        waitUntil(() -> true);
        assertEquals("Санкт-Петербург", Settings.getInstance().getRegion());
    }

    @Test
    public void folderAnalysesPricedForRegionComplexFirst() {
        region("Санкт-Петербург");
        CatalogActivity a = catalog();
        tap(a, "Биохимия крови");
        // The complex analysis comes first and the rest keep their order; these are the
        // Санкт-Петербург prices, while the same lipid profile costs 1450 in the Москва search
        // below.
        assertEquals(Arrays.asList("Липидный профиль [06-100] 1390 ₽", "Глюкоза [06-001] 320 ₽",
                "Холестерин общий [06-002] 350 ₽", "Креатинин [06-010] 320 ₽"), rows(a));
    }

    @Test
    public void searchListsResultsAndSameTextKeepsScreen() {
        region("Москва");
        CatalogActivity a = catalog();
        // The search view is taken from the shown views, and its button opens the field before
        // anything is typed.
        SearchView search = find(a.getWindow().getDecorView(), SearchView.class);
        search.findViewById(R.id.search_button).performClick();
        search("холестерин", search);
        waitUntil(() -> !rows(a).isEmpty());
        assertEquals(Arrays.asList("Липидный профиль [06-100] 1450 ₽", "Холестерин общий [06-002] 380 ₽"), rows(a));
        tap(a, "Холестерин общий");
        waitUntil(() -> texts(a).contains("[06-002] Холестерин общий"));
        // Searching the same text again from the analysis page leaves the page and its two back
        // stack entries as they are.
        search("холестерин", search);
        assertTrue(texts(a).contains("[06-002] Холестерин общий"));
        assertEquals(2, a.getSupportFragmentManager().getBackStackEntryCount());
        // Another text, searched from the analysis page, replaces it with its own results.
        search("моч", search);
        waitUntil(() -> rows(a).toString().contains("мочи"));
        assertEquals("моч", a.getSupportActionBar().getTitle());
        // The back stack drops to one entry because the new results replace the analysis page.
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void analysisPageShowsDetailsPriceAndOpensKb() throws Exception {
        region("Москва");
        login();
        // Starting from the launch intent lets the splash screen pick the next screen; the test
        // waits for the splash to finish before taking it.
        Activity splash = start(SplashActivity.class,
                RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ru.zaldevel"));
        waitUntil(splash::isFinishing);
        Activity a = next(splash);
        tap(a, "Биохимия крови");
        tap(a, "Глюкоза");
        // Both the details and the priced add button must be shown before the texts are read.
        waitUntil(() -> texts(a).contains("Кровь из пальца") && texts(a).contains("В корзину — 350 ₽"));
        List<String> t = texts(a);
        for (String s : new String[]{"[06-001] Глюкоза", "1 рабочий день", "Сахар крови", "Глюкоза натощак", "Glucose", "GLU",
                "· Кровь сдаётся натощак, после 8-12 часов голодания", "Кровь (сыворотка)"}) {
            assertTrue(s, t.contains(s));
        }
        // The link out starts KbActivity with the analysis code as the "hxid" extra and finishes
        // the catalog screen.
        a.findViewById(R.id.btn_show_in_helix).performClick();
        Intent kb = shadowOf(a).getNextStartedActivity();
        assertEquals("ru.zaldevel.screens.KbActivity", kb.getComponent().getClassName());
        assertEquals("06-001", kb.getStringExtra("hxid"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void addToBasketShowsAdded() {
        region("Москва");
        login();
        CatalogActivity a = catalog();
        tap(a, "Биохимия крови");
        tap(a, "Глюкоза");
        TextView add = a.findViewById(R.id.btn_add);
        // The add button shows only once the price is known, so the wait also waits for the price.
        waitUntil(add::isShown);
        assertEquals("В корзину — 350 ₽", add.getText().toString());
        add.performClick();
        waitUntil(() -> a.findViewById(R.id.tv_analysis_is_added).isShown());
        // After the add, the added label takes the button's place and the basket count becomes 1.
        assertFalse(add.isShown());
        waitUntil(() -> "1".equals(text(a, R.id.tv_count)));
    }

    @Test
    public void priceAnsweredLastStillShowsTheAddButton() {
        region("Москва");
        login();
        // The price route is held until price.run() below, so the page's details arrive first and
        // the price last.
        Runnable price = hold("/Catalog/GetCatalogItemPrice");
        CatalogActivity a = catalog();
        tap(a, "Биохимия крови");
        tap(a, "Глюкоза");
        waitUntil(() -> texts(a).contains("Кровь (сыворотка)"));
        settle();
        price.run();
        TextView add = a.findViewById(R.id.btn_add);
        waitUntil(add::isShown);
        assertEquals("В корзину — 350 ₽", add.getText().toString());
    }

    @Test
    public void basketPanelZerosHiddenLoggedOutOpensPreOrder() throws Exception {
        region("Москва");
        CatalogActivity out = catalog();
        // Logged out, the basket count is not shown.
        assertFalse(out.findViewById(R.id.tv_count).isShown());
        login();
        // A new activity started after login shows the panel, with zeros for an empty basket.
        CatalogActivity a = catalog();
        waitUntil(() -> a.findViewById(R.id.tv_count).isShown());
        assertEquals("0", text(a, R.id.tv_count));
        assertEquals("0₽", text(a, R.id.tv_cost));
        ((View) a.findViewById(R.id.tv_count).getParent()).performClick();
        assertEquals("ru.zaldevel.screens.PreOrderActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void complexAnalysesSortFirstKeepingOrder() {
        CatalogAnalysesArray list = new CatalogAnalysesArray();
        // Codes starting with "C" are complex; the expected order C1 C2 a b c shows the sort moves
        // them to the front while both groups keep their relative order.
        for (String hxid : "a C1 b C2 c".split(" ")) {
            CatalogAnalysis x = new CatalogAnalysis();
            x.setHxid(hxid);
            x.setComplex(hxid.startsWith("C"));
            list.add(x);
        }
        list.sort();
        List<String> order = new ArrayList<>();
        for (CatalogAnalysis x : list) order.add(x.getHxid());
        assertEquals(Arrays.asList("C1", "C2", "a", "b", "c"), order);
    }

    @Test
    public void purchaseControlFollowsLoginAndBasket() throws Exception {
        region("Москва");
        CatalogActivity a = catalog();
        tap(a, "Биохимия крови");
        tap(a, "Глюкоза");
        waitUntil(() -> texts(a).contains("[06-001] Глюкоза"));
        // Logged out, only the login button shows, and it opens LoginActivity.
        assertEquals(Arrays.asList(true, false, false), buttons(a));
        a.findViewById(R.id.btn_not_logged).performClick();
        assertEquals("ru.zaldevel.screens.LoginActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        login();
        // The analysis is in the basket before the page opens, so the page shows the added label
        // and no add button.
        put("06-001");
        CatalogActivity b = catalog();
        tap(b, "Биохимия крови");
        tap(b, "Глюкоза");
        waitUntil(() -> b.findViewById(R.id.tv_analysis_is_added).isShown());
        assertEquals(Arrays.asList(false, true, false), buttons(b));
    }

    @Test
    public void basketTotalIsItemsPlusServices() {
        region("Москва");
        login();
        put("06-001");
        put("06-100");
        CatalogActivity a = catalog();
        // With the Москва prices seen in the other tests, 350 and 1450 give 1800, so the expected
        // 1900 includes 100 more that the total adds on top of the items.
        waitUntil(() -> "2".equals(text(a, R.id.tv_count)) && "1900₽".equals(text(a, R.id.tv_cost)));
    }

    @Test
    public void regionDialogBranches() throws Exception {
        CatalogActivity denied = catalog();
        // With permission denied no question is asked, and the region still ends up as Москва.
        answerPermissions(denied, false);
        waitUntil(() -> true);
        assertNull(regionDialog(denied));
        assertEquals("Москва", Settings.getInstance().getRegion());
        shadowOf(denied).clearNextStartedActivities(); // its permission request

        region(null);
        // With the permissions granted before the start, the question comes without a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        CatalogActivity a = catalog();
        waitUntil(() -> regionDialog(a) != null);
        assertEquals("Ваш регион — Москва?", shadowOf(regionDialog(a)).getMessage().toString());
        // The negative answer opens the city list for a result, which is delivered back by hand
        // through receiveResult, and the chosen city is then saved.
        regionDialog(a).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult asked = shadowOf(a).peekNextStartedActivityForResult();
        Activity cities = next(a);
        assertEquals(Arrays.asList("Москва", "Санкт-Петербург", "Краснодар"), rows(cities));
        tap(cities, "Краснодар");
        assertTrue(cities.isFinishing());
        shadowOf(a).receiveResult(asked.intent, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
        assertEquals("Краснодар", Settings.getInstance().getRegion());
    }

    /** Types the text into the search field and presses the keyboard's search key. */
    private static void search(String text, SearchView search) {
        // search_src_text is the SearchView's inner field, and an editor action of
        // IME_ACTION_SEARCH submits it as the keyboard's search key would.
        EditText field = search.findViewById(R.id.search_src_text);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> true);
    }

    private static CatalogActivity catalog() {
        return start(CatalogActivity.class, new Intent(RuntimeEnvironment.getApplication(), CatalogActivity.class));
    }

    private static void region(String city) {
        Settings.getInstance().setRegion(city);
        // Saved so the value is in place when a new activity starts and reads it.
        Settings.getInstance().save();
    }

    private static Location location(double lat, double lon, long time) {
        // Both fixes get the same GPS provider, so only their coordinates and times tell them
        // apart.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(time);
        return l;
    }

    /** The user answers the system's location permission request. */
    private static void answerPermissions(Activity a, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // The activity must have asked for exactly both permissions, in this order, in its last
        // request.
        assertEquals(Arrays.asList(LOCATION), Arrays.asList(request.requestedPermissions));
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // The result goes to the activity as the system would send it, with one value repeated for
        // both permissions.
        a.onRequestPermissionsResult(request.requestCode, LOCATION, new int[]{result, result});
    }

    /** Puts the analysis into the basket of the logged-in account, as the analysis page does. */
    private static void put(String hxid) {
        AtomicInteger done = new AtomicInteger();
        // The service is called directly with Москва and the test user, and the wait holds until
        // onSuccess marks the item as put.
        PreOrderService.preOrderItem(hxid, "Москва", USER, new SimpleCallListener() {
            @Override
            public void onSuccess(JsResult result) {
                done.set(1);
            }
        });
        waitUntil(() -> done.get() == 1);
    }

    /** The region question, while it shows (the progress dialog of the request comes and goes before it). */
    private static AlertDialog regionDialog(FragmentActivity a) {
        DialogFragment f = UiHelper.findDialog(a, "region");
        // Null unless the "region" fragment exists and its dialog is showing, so the waits poll
        // past the progress dialog until the question is up.
        return f != null && f.getDialog() != null && f.getDialog().isShowing() ? (AlertDialog) f.getDialog() : null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Whether the login button, the "added" label and the add button show. */
    private static List<Boolean> buttons(Activity a) {
        // The order of the list matches the expected lists in
        // purchaseControlFollowsLoginAndBasket.
        return Arrays.asList(a.findViewById(R.id.btn_not_logged).isShown(),
                a.findViewById(R.id.tv_analysis_is_added).isShown(), a.findViewById(R.id.btn_add).isShown());
    }

    /** The rows of the list shown last, each as its texts joined by spaces. */
    private static List<String> rows(Activity a) {
        List<String> rows = new ArrayList<>();
        ListView list = lastList(a);
        // Only the list's children, the rows laid out on screen, are read; with no list shown the
        // result is empty.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            List<String> t = new ArrayList<>();
            collectTexts(list.getChildAt(i), t);
            rows.add(String.join(" ", t));
        }
        return rows;
    }

    private static ListView lastList(Activity a) {
        List<ListView> lists = new ArrayList<>();
        collect(a.getWindow().getDecorView(), ListView.class, lists);
        // The last list found in a depth-first walk of the shown views is taken as the one shown
        // last.
        return lists.isEmpty() ? null : lists.get(lists.size() - 1);
    }

    /** Taps the row of the list shown last that shows the text. */
    private static void tap(Activity a, String text) {
        // A row matches when it equals the text or starts with the text plus a space, so a text
        // never matches a row whose first word is merely longer.
        waitUntil(() -> rows(a).stream().anyMatch(r -> r.startsWith(text + " ") || r.equals(text)));
        ListView list = lastList(a);
        List<String> rows = rows(a);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(text + " ") || rows.get(i).equals(text)) {
                // The child index is offset by the first visible position to give the adapter
                // position the click needs.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                waitUntil(() -> true);
                return;
            }
        }
    }

    private static <T extends View> T find(View root, Class<T> cls) {
        List<T> found = new ArrayList<>();
        collect(root, cls, found);
        // Throws IndexOutOfBoundsException when no shown view of the class exists.
        return found.get(0);
    }

    private static <T extends View> void collect(View view, Class<T> cls, List<T> found) {
        // A view that isn't shown is skipped along with all its children.
        if (!view.isShown()) return;
        if (cls.isInstance(view)) found.add(cls.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), cls, found);
        }
    }
}
