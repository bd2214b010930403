/*
 * Drives the addresses screen under Robolectric against the ApiServer each test starts. Helpers
 * open the screen, choose a region or metro station by running SelectItemActivity and handing its
 * result back, read the centers list and the map's placemarks, and set the device's last known
 * location before the screen asks for it. The tests then check metro filtering, the map's markers
 * and camera fit, how the nearest center is chosen, the center page with its photos, and answers
 * that arrive late or after the activity is recreated. Most waits go through waitUntil, which
 * idles the main looper between checks, so posted work and finished requests are handled while the
 * test waits.
 */
package ru.zaldevel;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.briletec.controls.ImageViewEx;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.mapview.MapView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.zaldevel.fragments.AddrMapFragment;
import ru.zaldevel.model.Center;
import ru.zaldevel.screens.AddressesActivity;
import ru.zaldevel.screens.ImageActivity;
import ru.zaldevel.screens.SelectItemActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Centers list, map, center page with photos. */
public class AddressesTest extends AppTest {
    /**
     * Name of the third center in Moscow's list; only the list-order check uses it.
     */
    private static final String KRYLATSKOE = "Центр в Крылатском";

    /** The addresses screen as the drawer opens it. */
    private static AddressesActivity screen() {
        return start(AddressesActivity.class, new Intent(RuntimeEnvironment.getApplication(), AddressesActivity.class));
    }

    /**
     * The addresses screen with a region picked, once the answers for it are in: a metro list or
     * its filter that came after a tap on "nearest" would show the region's centers instead.
     */
    private static AddressesActivity open(String region) {
        // Tapping the region row only records the SelectItemActivity request; pick then runs that
        // activity and delivers its result.
        AddressesActivity a = screen();
        click(a, R.id.rl_region);
        pick(a, region);
        // settle waits for every request to end and the looper to stay idle, so the region's
        // centers and metro answers are both in before the caller taps again.
        settle();
        return a;
    }

    /** A tap, then the main looper runs what it posted (as between a user's taps). */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Runs what the click posted; an activity it starts is only recorded on the shadow, not
        // launched.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps `item` in the SelectItemActivity that `from` started and hands back the intent it returns. */
    private static void pick(Activity from, String item) {
        // The selector can be started from posted work, so this waits for it with a peek, which
        // leaves it in place; the next line then takes it, so a later pick cannot see the same
        // request again.
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent request = shadowOf(from).getNextStartedActivity();
        // Started with the app's own intent, so the rows are exactly the items the app sent.
        SelectItemActivity select = start(SelectItemActivity.class, request);
        ListView list = select.findViewById(R.id.lv_addr);
        // The item must be on the list; otherwise the loop runs past the adapter's end and fails.
        int i = 0;
        while (!list.getAdapter().getItem(i).equals(item)) i++;
        // Uses the laid-out child, so the item's row must be on screen; position and id are both
        // i.
        list.performItemClick(list.getChildAt(i), i, i);
        // Delivers the selector's result code and intent to the caller, as the framework does when
        // the selector finishes.
        shadowOf(from).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    /** The names in the centers list. */
    private static List<String> rows(Activity a) {
        // Only laid-out children are read, so rows scrolled out of view are not counted.
        ViewGroup list = a.findViewById(R.id.lv_centers);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((android.widget.TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        }
        return names;
    }

    private static Map map(Activity a) {
        return ((MapView) a.findViewById(R.id.mv_map)).getMap();
    }

    private static List<PlacemarkMapObject> marks(Activity a) {
        return map(a).getMapObjects().getPlacemarks();
    }

    /**
     * Grants both location permissions first, then sets the last fix. A null provider stores a
     * null network fix, so no location is known. The fix's time is what ranks a GPS fix against a
     * network one.
     */
    private static void locate(String provider, double lat, double lng, long time) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location loc = null;
        if (provider != null) {
            loc = new Location(provider);
            loc.setLatitude(lat);
            loc.setLongitude(lng);
            loc.setTime(time);
        }
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(provider == null ? LocationManager.NETWORK_PROVIDER : provider, loc);
    }

    private static Bitmap bitmap(View v) {
        // The view must be an ImageView holding a BitmapDrawable; any other drawable fails the
        // cast.
        return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
    }

    /** Opens the page of the list row `i` and waits for its info and schedules. */
    private static void openRow(AddressesActivity a, int i, String lastSchedule) {
        ((ViewGroup) a.findViewById(R.id.lv_centers)).getChildAt(i).performClick();
        // Waiting for the last schedule line makes sure the page has finished loading, not just
        // opened.
        waitUntil(() -> texts(a).contains(lastSchedule));
    }

    @Test
    public void centersOfRegionFilteredByMetroOpenOnTap() {
        AddressesActivity a = open("Москва");
        // The metro row only appears once the region's stations arrive, which is a separate answer
        // from the centers.
        waitUntil(() -> rows(a).size() == 3 && a.findViewById(R.id.rl_metro).isShown());
        assertEquals(Arrays.asList("Центр на Тверской", "Центр на Таганке", KRYLATSKOE), rows(a));

        click(a, R.id.rl_metro);
        pick(a, "Таганская");
        waitUntil(() -> rows(a).size() == 1);
        assertEquals(Arrays.asList("Центр на Таганке"), rows(a));

        // Row 0 is now the only row left by the filter, the center near that station.
        openRow(a, 0, "Пн-Пт 12:00-20:00");
        assertTrue(texts(a).contains("ул. Марксистская, д. 5"));
    }

    @Test
    public void mapTabMarksEveryCenterAndNearestWithMeOpensOnTitleTap() {
        // Set before the screen starts, so the very first nearest request finds this fix.
        locate(LocationManager.NETWORK_PROVIDER, 55.7416, 37.6530, 1000);
        AddressesActivity a = open("Москва");
        // The list holds Moscow's three centers while the map marks six, the same as the Moscow,
        // Saint Petersburg and Krasnodar centers counted together, so the map is not limited to
        // the region picked.
        waitUntil(() -> rows(a).size() == 3 && marks(a).size() == 6);
        click(a, R.id.btn_map);
        waitUntil(() -> map(a).getCameraPosition() != null);
        assertTrue(a.findViewById(R.id.btn_map).isSelected() && !a.findViewById(R.id.lv_centers).isShown());
        assertEquals(6, marks(a).size());
        for (PlacemarkMapObject m : marks(a)) assertEquals(R.drawable.map_marker, m.getIcon().getResourceId());
        // the camera fits the three centers of Moscow
        CameraPosition camera = map(a).getCameraPosition();
        // The target is the middle of the box spanned by the three centers' extreme coordinates:
        // latitude (55.7636 + 55.7398) / 2 = 55.7517, longitude (37.6563 + 37.4081) / 2 = 37.5322.
        assertEquals((55.7636 + 55.7398) / 2, camera.getTarget().getLatitude(), 1e-6);
        assertEquals((37.6563 + 37.4081) / 2, camera.getTarget().getLongitude(), 1e-6);
        View mv = a.findViewById(R.id.mv_map);
        AddrMapFragment map = (AddrMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.fr_addr_map);
        // The expected zoom comes from the fragment's own formula for that box at the map view's
        // size, so this ties the camera to getBoundsZoomLevel rather than to a fixed number.
        assertEquals(map.getBoundsZoomLevel(new Point(55.7636, 37.6563), new Point(55.7398, 37.4081),
                mv.getWidth(), mv.getHeight()), camera.getZoom(), 1e-4);

        click(a, R.id.btn_list);
        // "Nearest" works from the list tab and switches to the map, leaving only the user's mark
        // and the nearest center's.
        click(a, R.id.rl_nearest);
        waitUntil(() -> marks(a).size() == 2 && mv.isShown());
        assertEquals(R.drawable.map_me, marks(a).get(0).getIcon().getResourceId());
        // From the fix at 55.7416, 37.6530 the nearest center is the one at latitude 55.7398,
        // which is the one near Taganka.
        assertEquals(55.7398, marks(a).get(1).getGeometry().getLatitude(), 0);

        // The first mark is the user's and shows "Вы здесь"; the second shows its center's title,
        // and tapping that title opens the center page.
        marks(a).get(0).tap();
        assertTrue(texts(a).contains("Вы здесь"));
        marks(a).get(1).tap();
        View title = a.findViewById(R.id.tv_center_title);
        assertTrue(texts(a).contains("Центр на Таганке") && title.isShown());
        title.performClick();
        waitUntil(() -> texts(a).contains("ул. Марксистская, д. 5"));
    }

    @Test
    public void nearestWithoutLocationWarnsAndShowsAllCenters() {
        locate(null, 0, 0, 0);
        AddressesActivity a = open("Москва");
        waitUntil(() -> rows(a).size() == 3 && marks(a).size() == 6);
        click(a, R.id.rl_nearest);
        waitUntil(() -> alert() != null);
        assertEquals("Не удалось определить местоположение", shadowOf(alert()).getMessage().toString());
        // With no fix, the map tab stays selected and keeps every center's regular marker; no user
        // mark is added.
        assertTrue(a.findViewById(R.id.btn_map).isSelected());
        assertEquals(6, marks(a).size());
        for (PlacemarkMapObject m : marks(a)) assertEquals(R.drawable.map_marker, m.getIcon().getResourceId());
    }

    @Test
    public void nearestWithNoCentersShowsOnlyMe() {
        // Only the all-centers request is emptied; the list below still shows three, so it is
        // filled from a different path.
        api.routes.put("/Region/GetCenters", r -> new ArrayList<>());
        locate(LocationManager.NETWORK_PROVIDER, 55.7416, 37.6530, 1000);
        AddressesActivity a = open("Москва");
        waitUntil(() -> rows(a).size() == 3);
        click(a, R.id.rl_nearest);
        waitUntil(() -> marks(a).size() == 1 && a.findViewById(R.id.mv_map).isShown());
        assertEquals(R.drawable.map_me, marks(a).get(0).getIcon().getResourceId());
    }

    @Test
    public void mapLoadsTheCentersAgainWhenRecreatedBeforeTheyCame() {
        // The first all-centers call is held, so the activity built below has no marks until it is
        // recreated.
        Runnable firstLoad = hold("/Region/GetCenters");
        ActivityController<AddressesActivity> c = Robolectric.buildActivity(AddressesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddressesActivity.class)).setup().visible();
        // A condition that is already true idles the main looper once and returns.
        waitUntil(() -> true);
        assertEquals(0, marks(c.get()).size());
        // The recreated activity asks for the centers again and gets its six marks without the
        // held call.
        c.recreate();
        waitUntil(() -> marks(c.get()).size() == 6);
        // Released last, so the held answer is handled after the activity it belonged to has been
        // recreated.
        firstLoad.run();
    }

    @Test
    public void centerPageWithPhotosOpensPager() throws Exception {
        AddressesActivity a = open("Москва");
        waitUntil(() -> rows(a).size() == 3);
        openRow(a, 0, "Сб-Вс 12:00-17:00");
        waitUntil(() -> a.findViewById(R.id.iv_first).isShown() && a.findViewById(R.id.iv_second).isShown()
                && a.findViewById(R.id.iv_third).isShown());
        List<String> t = texts(a);
        for (String s : new String[]{"ул. Тверская, д. 12, стр. 1", "Пушкинская, Тверская, Чеховская",
                "1 и 2 мая центр работает с 09:00 до 15:00.", "+7 (495) 123-45-68", "Пн-Пт 07:30-19:30",
                "Взятие крови", "Пн-Пт 07:30-12:00"}) {
            assertTrue(s, t.contains(s));
        }
        // This sentence is part of a longer text view, so it is searched in the joined texts; the
        // next check means the HTML tags are not shown as text.
        assertTrue(t.toString(), t.toString().contains("От метро 5 минут пешком."));
        assertFalse(t.toString().contains("<p>"));

        click(a, R.id.iv_second);
        ImageActivity photos = (ImageActivity) next(a);
        ViewPager pager = photos.findViewById(R.id.vp_photos);
        assertEquals(3, pager.getAdapter().getCount());
        // The pager opens on the tapped photo: the second view is page index 1 of the three.
        assertEquals(1, pager.getCurrentItem());
        waitUntil(() -> ((ImageView) pager.getChildAt(1)).getDrawable() != null);
        assertEquals(640, bitmap(pager.getChildAt(1)).getWidth());
    }

    @Test
    public void nearestCenterIsTheClosestToTheNewestFix() {
        AddressesActivity a = open("Москва");
        waitUntil(() -> rows(a).size() == 3 && marks(a).size() == 6);
        Object[][] cases = {
                {55.757, 37.41, 55.7569}, // Крылатское
                {59.95, 30.33, 59.966}, // Петроградская, St Petersburg
                {45.03, 38.97, 45.0448}, // Краснодар
        };
        for (Object[] c : cases) {
            // Each case sets a new network fix at the same time, then returns to the list, because
            // "nearest" leaves the screen on the map.
            locate(LocationManager.NETWORK_PROVIDER, (double) c[0], (double) c[1], 1000);
            click(a, R.id.btn_list);
            click(a, R.id.rl_nearest);
            waitUntil(() -> marks(a).size() == 2);
            // The fixes in Saint Petersburg and Krasnodar get centers there while Moscow is still
            // the region picked, so the nearest center is chosen from all centers.
            assertEquals((double) c[2], marks(a).get(1).getGeometry().getLatitude(), 0);
        }
        // a GPS fix newer than the network one wins
        locate(LocationManager.GPS_PROVIDER, 55.7640, 37.6060, 2000);
        click(a, R.id.btn_list);
        click(a, R.id.rl_nearest);
        waitUntil(() -> marks(a).size() == 2);
        assertEquals(55.7636, marks(a).get(1).getGeometry().getLatitude(), 0);
        AddrMapFragment map = (AddrMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.fr_addr_map);
        // With no centers there is no nearest one: null.
        assertNull(map.getNearestCenter(new ArrayList<Center>()));
    }

    @Test
    public void metroFilterKeepsCentersAtTheStationAndPlaceholderClearsIt() {
        AddressesActivity a = open("Москва");
        waitUntil(() -> rows(a).size() == 3 && a.findViewById(R.id.rl_metro).isShown());
        click(a, R.id.rl_metro);
        pick(a, "Тверская");
        waitUntil(() -> rows(a).size() == 1);
        assertEquals("Центр на Тверской", rows(a).get(0));
        click(a, R.id.rl_metro);
        // The first item, the placeholder, removes the station filter and brings back all three
        // centers.
        pick(a, "Станция метро");
        waitUntil(() -> rows(a).size() == 3);
        // a region without metro hides the picker
        click(a, R.id.rl_region);
        pick(a, "Краснодар");
        // Both conditions are needed: the rows change before the metro row is hidden.
        waitUntil(() -> rows(a).size() == 1 && !texts(a).contains("Станция метро"));
        assertEquals("Центр на Красной", rows(a).get(0));
        assertFalse(a.findViewById(R.id.rl_metro).isShown());
    }

    @Test
    public void centersAndMetroAnsweredLateStayWithTheirRegion() {
        // Moscow's metro and centers calls are held until Saint Petersburg's have been answered
        // and shown.
        Runnable moscow = hold("/Region/GetMetroStationsByCity", "/Region/GetCentersByCity");
        AddressesActivity a = open("Москва");
        click(a, R.id.rl_region);
        pick(a, "Санкт-Петербург");
        waitUntil(() -> rows(a).size() == 2 && a.findViewById(R.id.rl_metro).isShown());
        // Releasing the held Moscow answers afterwards changes neither the list nor the metro
        // items below.
        moscow.run();
        assertEquals(Arrays.asList("Центр на Невском", "Центр на Петроградской"), rows(a));
        click(a, R.id.rl_metro);
        // Only the selector's request is read here, without starting it: the placeholder comes
        // first, then the Saint Petersburg stations.
        assertEquals(Arrays.asList("Станция метро", "Маяковская", "Петроградская", "Площадь Восстания"),
                shadowOf(a).getNextStartedActivity().getStringArrayListExtra(SelectItemActivity.KEY_ITEMS));
    }

    @Test
    public void zoomFitsTheBoxUpToTheMaximum() {
        // No region is needed: the zoom method is called directly with its box and size.
        AddressesActivity a = screen();
        AddrMapFragment map = (AddrMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.fr_addr_map);
        // longitude: half the world in 1200 px at 600 px a world is zoom 2
        assertEquals(2f, map.getBoundsZoomLevel(new Point(1, 90), new Point(-1, -90), 1200, 1200), 1e-4);
        // latitude: ±45° is 0.2806 of the Mercator height, log2(1 / 0.2806) = 1.8334
        assertEquals(1.8334f, map.getBoundsZoomLevel(new Point(45, 1), new Point(-45, -1), 600, 600), 1e-3);
        // across the antimeridian: 20° of 360, log2(18)
        assertEquals(4.1699f, map.getBoundsZoomLevel(new Point(1, -170), new Point(-1, 170), 600, 6000), 1e-3);
        // a street-sized box is capped at 16
        assertEquals(16f, map.getBoundsZoomLevel(new Point(55.7637, 37.6067), new Point(55.7636, 37.6066), 600, 600), 0);
    }

    @Test
    public void photoFromStandInLoadsIntoImageViewEx() {
        AddressesActivity a = open("Москва");
        waitUntil(() -> rows(a).size() == 3);
        openRow(a, 2, "Вс 09:00-11:00");
        // Row 2 is the center in Krylatskoe.
        ImageViewEx first = a.findViewById(R.id.iv_first);
        waitUntil(() -> first.isShown());
        // The view first shows a 160×120 image; its tag holds a URL that, passed to setImageUrl,
        // loads the 640×480 one.
        assertEquals(160, bitmap(first).getWidth());
        assertEquals(120, bitmap(first).getHeight());
        first.setImageUrl((String) first.getTag());
        waitUntil(() -> bitmap(first).getWidth() == 640);
        assertEquals(480, bitmap(first).getHeight());
    }
}
