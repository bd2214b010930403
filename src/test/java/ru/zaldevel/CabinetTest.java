/*
 * Drives the personal cabinet, CabinetActivity and CabOrderActivity, against the ApiServer:
 * profiles and their form, a profile's tabs, the order list with its new-order marks, selection
 * and deletion, an order page with its QR code, results and files, adding an order by code, the
 * dynamics chart, and pre-orders. The field cab holds the activity under test; every private
 * helper finds views and dialogs through it, so each test sets it first through cabinet, anna or
 * start, and sets it again after a recreate. Lists are read by building each adapter row and
 * joining its visible texts with "|", so rows out of view are read too. stand posts to the server
 * directly, as another client of the same account.
 */
package ru.zaldevel;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.*;
import android.widget.*;

import com.briletec.dialogs.DatePickerDialogEx;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.net.*;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.*;

import ru.zaldevel.model.PreOrderCustomer;
import ru.zaldevel.model.PreOrderNumber;
import ru.zaldevel.model.ProfilePersonalData;
import ru.zaldevel.model.Settings;
import ru.zaldevel.screens.CabOrderActivity;
import ru.zaldevel.screens.CabinetActivity;
import stub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The personal cabinet through its screens, with their rules. */
public class CabinetTest extends AppTest {
    /**
     * ORDER is the start of an order row's title; the order's last digit follows it, as in ORDER +
     * "3".
     */
    private static final String ANNA = "Иванова Анна Сергеевна", KIRILL = "Иванов Кирилл Андреевич", ORDER = "Заказ № 160215000";
    /**
     * The activity every helper reads and taps; it must point at the current instance after a
     * recreate.
     */
    private Activity cab;

    @Test
    public void profilesListedAddedEditedAndFoundByNameAndBirthDate() throws Exception {
        cabinet();
        // The server lists KIRILL before ANNA.
        assertEquals(List.of(KIRILL, ANNA), rows(R.id.lv_profiles));
        click(R.id.btn_add_profile);
        fill("Иванова", "Анна", "Сергеевна", "01.02.1990");
        click(R.id.rb_woman);
        click(R.id.btn_add);
        // A second profile with the same name is added to the end of the list.
        waitUntil(() -> rows(R.id.lv_profiles).equals(List.of(KIRILL, ANNA, ANNA)));
        // A row opens the profile of its name and birth date: the first namesake, born in 1985.
        openAnna();
        // Edit its birth date, with a space typed after the name.
        click(R.id.btn_edit_profile);
        // The form opens with the first namesake's birth date, not the one just added.
        assertEquals("14.03.1985", text(R.id.et_birthday));
        assertTrue(this.<RadioButton>view(R.id.rb_woman).isChecked());
        // Only the first field is refilled; the page later shows the name without the trailing
        // space, so the space is dropped when saving.
        fill("Иванова ");
        pick(LocalDate.of(1985, 3, 15));
        click(R.id.btn_add);
        waitUntil(() -> texts(cab).contains(ANNA) && rows(R.id.lv_orders).size() == 4);
        String saved = stand("/Profile/GetProfilePersonalDatas");
        // The server holds both namesakes, the edited one with its new date and the added one with
        // its own, both female.
        assertTrue(saved.contains("1985-03-15T00:00:00\",\"Gender\":\"Женский") && saved.contains("1990-02-01T00:00:00\",\"Gender\":\"Женский"));
        cab.onBackPressed();
        waitUntil(() -> rows(R.id.lv_profiles).size() == 3);
        // Another device adds a profile: a pull on the list brings it.
        stand("/Profile/SetProfileUserInfo", "mode", "Add", "id", "0", "lastName", "Орлов", "name", "Олег",
                "middleName", "Петрович", "day", "3", "month", "4", "year", "1970", "gender", "Мужской");
        pull(R.id.srl_profiles);
        waitUntil(() -> rows(R.id.lv_profiles).contains("Орлов Олег Петрович"));
    }

    @Test
    public void profileFormChecksNamesBirthDateAndGender() {
        cabinet();
        click(R.id.btn_add_profile);
        // Each case fixes the previous field, so the warning names the next field in the form's
        // order: last name, first name, middle name, birth date.
        String[][] bad = {{"A", "Анна", "Ивановна", "Введите фамилию"}, {"Ли", "Anne Marie", "Ивановна", "Введите имя"},
                {"Ли", "Jean-Luc", "", "Введите отчество"}, {"Ли", "Jean-Luc", "Ан", "Укажите дату рождения"}};
        for (String[] b : bad) {
            fill(b[0], b[1], b[2], "");
            click(R.id.btn_add);
            assertEquals(b[3], text(R.id.tv_warning));
        }
        // A date two days in the future is refused with an alert, and the field stays empty.
        pick(LocalDate.now().plusDays(2));
        assertEquals("Неверная дата рождения", answer());
        assertEquals("", text(R.id.et_birthday));
        // Its message with dates, where one end of the interval is open.
        assertEquals("Неверная дата рождения", new DatePickerDialogEx.DatePickerOptions()
                .setDateInterval(null, new Date(), R.string.invalid_age, new SimpleDateFormat("dd.MM.yyyy")).buildError(cab));
        pick(LocalDate.of(1990, 2, 1));
        click(R.id.btn_add);
        waitUntil(() -> rows(R.id.lv_profiles).contains("Ли Jean-Luc Ан"));
        tap(R.id.lv_profiles, "Ли Jean-Luc Ан");
        // No gender button was tapped on this form, yet the page shows "Мужской".
        assertTrue(texts(cab).containsAll(List.of("Ли Jean-Luc Ан", "Мужской")));
    }

    @Test
    public void refreshWithoutDataKeepsTheProfilesItShows() {
        cabinet();
        // put returns the handler it replaces, which is restored once the pull has finished.
        ApiServer.Handler profiles = api.routes.put("/Profile/GetProfilePersonalDatas", r -> null);
        pull(R.id.srl_profiles);
        // The spinner stopping means the empty answer has been handled.
        waitUntil(() -> !this.<SwipeRefreshLayout>view(R.id.srl_profiles).isRefreshing());
        api.routes.put("/Profile/GetProfilePersonalDatas", profiles);
        assertEquals(List.of(KIRILL, ANNA), rows(R.id.lv_profiles));
        // The profiles kept from before still open a working page.
        openAnna();
    }

    @Test
    public void profilePageShowsNameGenderAgeAndTabs() {
        cabinet();
        tap(R.id.lv_profiles, ANNA);
        assertEquals(List.of(ANNA, "Женский"), texts(cab).subList(0, 2));
        // The age depends on today's date, so only its range and the plural word are matched.
        assertTrue(texts(cab).get(2).matches("4\\d (год|года|лет)") && texts(cab).containsAll(List.of("Заказы", "Динамика", "Предзаказы")));
        click(R.id.btn_dynamic);
        assertTrue(view(R.id.rl_analysis).isShown() && !view(R.id.lv_orders).isShown());
        click(R.id.btn_pre_orders);
        assertTrue(view(R.id.lv_pre_orders).isShown() && !view(R.id.rl_analysis).isShown());
    }

    @Test
    public void ordersFilteredNewestFirstOpenedAndDeleted() {
        anna();
        // Anna's orders only (not Kirill's 5 and 6), the newest first; 3 and 4 are new.
        assertEquals(List.of(ORDER + "4|15.12.2026|В РАБОТЕ", ORDER + "3|30.11.2026|ГОТОВ", ORDER + "2|22.07.2026|ГОТОВ",
                ORDER + "1|10.03.2026|ГОТОВ"), rows(R.id.lv_orders));
        // true means the row's background is the new-order color: only orders 4 and 3 are new.
        assertEquals(List.of(true, true, false, false), marks(R.id.lv_orders));
        tap(R.id.lv_orders, ORDER + "3");
        // The order code is the title's number, "160215000" plus the order digit.
        waitUntil(() -> text(R.id.tv_order_code).equals("1602150003"));
        cab.onBackPressed();
        // Opening order 3 removed its new mark; order 4 keeps its own.
        waitUntil(() -> marks(R.id.lv_orders).equals(List.of(true, false, false, false)));
        // A long press on row 0 starts selection; the tap that follows adds order 3 instead of
        // opening it.
        longTap(R.id.lv_orders, 0);
        tap(R.id.lv_orders, ORDER + "3");
        assertTrue(texts(cab).contains("Выбрано: 2"));
        bar(R.id.action_trash);
        // Both selected orders are deleted; orders 2 and 1 remain.
        waitUntil(() -> rows(R.id.lv_orders).equals(List.of(ORDER + "2|22.07.2026|ГОТОВ", ORDER + "1|10.03.2026|ГОТОВ")));
    }

    @Test
    public void orderPageShowsResultsAndFileLinks() throws Exception {
        anna();
        tap(R.id.lv_orders, ORDER + "3");
        waitUntil(() -> texts(cab).contains("1602150003"));
        assertTrue(texts(cab).containsAll(List.of("Центр на Таганке", "ФЛ-2026/1130", ANNA, "женский", "41 год",
                "Общий анализ крови", "Биохимия крови", "Гормоны щитовидной железы", "Группа крови и резус-фактор")));
        // Only some of the order's tests are shown; this HIV test is not among them.
        assertFalse(texts(cab).contains("ANTI-HIV 1/2"));
        assertTrue(view(R.id.iv_qr_code).isShown());
        // The QR code is drawn after the page opens, so its bitmap is waited for.
        waitUntil(() -> this.<ImageView>view(R.id.iv_qr_code).getDrawable() instanceof BitmapDrawable);
        assertEquals("1602150003", code(view(R.id.iv_qr_code)));
        // Tapping the first result row brings its tests into view.
        this.<ViewGroup>view(R.id.lv_order_results).getChildAt(0).performClick();
        List<String> texts = texts(cab);
        int i = texts.indexOf("Гемоглобин");
        // Value and units, the range, and the scale with the value between its ends.
        assertEquals(List.of("Гемоглобин", "132 г/л", "Норма", "120.0 - 160.0", "132.0", "120.0", "160.0"), texts.subList(i, i + 7));
        // The links are parsed into names and addresses: download the second file alone, whose
        // name has a space.
        ApiServer.Handler links = api.routes.get("/Profile/GetResultsToFile");
        // Renames the second file so that its name has a space, and serves the file under that
        // name so the download can find it.
        api.routes.put("/Profile/GetResultsToFile", r -> {
            List<String> spaced = new ArrayList<>();
            for (Object link : (List<?>) links.handle(r)) spaced.add(link.toString().replace("result-1602150003-2", "result 1602150003-2"));
            api.files.put("result 1602150003-2.pdf", api.files.get("result-1602150003-2.pdf"));
            return spaced;
        });
        ListView files = menu(R.id.review_order);
        // The first row downloads every file; each row after it is one file.
        assertEquals(List.of("Скачать все результаты", "Результаты анализов", "Заключение врача"), rows(files));
        ShadowDownloadManager dm = shadowOf((DownloadManager) cab.getSystemService(Activity.DOWNLOAD_SERVICE));
        // Clears the download manager's static record, which would otherwise hold downloads made
        // earlier.
        ShadowDownloadManager.reset();
        // Position 2 is the second file, the doctor's conclusion.
        files.performItemClick(null, 2, 2);
        waitUntil(() -> dm.getRequestCount() == 1);
        // Request ids are not known here, so ids 0 to 998 are tried and the first request found is
        // used.
        DownloadManager.Request r = LongStream.range(0, 999).mapToObj(dm::getRequest).filter(Objects::nonNull).findFirst().get();
        // The space in the file name reaches the download address as %20.
        assertEquals(api.url() + "/files/result%201602150003-2.pdf", shadowOf(r).getUri().toString());
        // Send them all.
        files = menu(R.id.send_order);
        files.performItemClick(null, 0, 0);
        waitUntil(() -> shadowOf(cab).peekNextStartedActivity() != null);
        // The app starts a chooser; the send intent is inside it under EXTRA_INTENT.
        Intent send = shadowOf(cab).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> sent = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, sent.size());
        // The second file sent is read from its local path and starts with the PDF header.
        assertTrue(new String(Files.readAllBytes(Paths.get(sent.get(1).getPath()))).startsWith("%PDF"));
    }

    @Test
    public void orderPageRecreatedKeepsItsQrSizeAndFileRows() throws Exception {
        login();
        ActivityController<CabOrderActivity> c = Robolectric.buildActivity(CabOrderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CabOrderActivity.class).putExtra("orderCode", "1602150003")).setup().visible();
        cab = c.get();
        // The QR view may not exist yet, so its presence is waited for as well as its bitmap.
        waitUntil(() -> view(R.id.iv_qr_code) != null && this.<ImageView>view(R.id.iv_qr_code).getDrawable() instanceof BitmapDrawable);
        List<String> fileRows = List.of("Скачать все результаты", "Результаты анализов", "Заключение врача");
        assertEquals(fileRows, rows(menu(R.id.review_order)));
        c.recreate();
        cab = c.get();
        waitUntil(() -> this.<ImageView>view(R.id.iv_qr_code).getDrawable() instanceof BitmapDrawable);
        ImageView qr = view(R.id.iv_qr_code);
        // After recreation the QR bitmap is drawn at the view's new width.
        assertEquals(qr.getWidth(), ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth());
        assertEquals("1602150003", code(qr));
        // The file dialog is read without opening the menu again: the recreated page brings it
        // back with the same rows.
        assertEquals(fileRows, rows((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_pattern_results)));
    }

    @Test
    public void orderAddedByItsCode() {
        anna();
        click(R.id.btn_add_order);
        Consumer<String> add = code -> {
            this.<EditText>view(R.id.et_order_number).setText(code);
            click(R.id.btn_add);
        };
        add.accept("");
        // An empty code gets its alert at once, with no wait.
        assertEquals("Введите номер заказа", answer());
        add.accept("16021");
        // A code that is too short is refused with a format message.
        waitUntil(() -> "Неверный формат номера заказа".equals(answer()));
        add.accept("1602150008");
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_message) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Заказ не найден", ((TextView) d.findViewById(R.id.tv_message)).getText().toString());
        // This button, on the not-found dialog, is tapped before the next code is entered.
        d.findViewById(R.id.btn_add_order).performClick();
        add.accept("1602150007");
        waitUntil(() -> rows(R.id.lv_orders).size() == 5);
        // The added order is listed second by its date and is marked as new.
        assertEquals(ORDER + "7|05.12.2026|ГОТОВ", rows(R.id.lv_orders).get(1));
        assertTrue(marks(R.id.lv_orders).get(1));
    }

    @Test
    public void dynamicsOffersResultsWithAGraphAndChartsThem() throws Exception {
        cabinet();
        tap(R.id.lv_profiles, ANNA);
        click(R.id.btn_dynamic);
        // The selector turns on once the profile's results have loaded.
        waitUntil(() -> view(R.id.rl_analysis).isEnabled());
        assertEquals("Выберите анализ и тест", text(R.id.tv_name));
        // Neither blood group, HIV nor ESR have a graph.
        assertEquals(List.of("Биохимия крови", "Гормоны щитовидной железы", "Общий анализ крови"), select(R.id.rl_analysis, "Общий анализ крови"));
        assertEquals(List.of("Гемоглобин", "Лейкоциты", "Эритроциты"), select(R.id.rl_test, "Гемоглобин"));
        assertEquals("Общий анализ крови (Гемоглобин)", text(R.id.tv_name));
        assertEquals("Гемоглобин", text(R.id.tv_test_legend));
        Canvas canvas = new Canvas(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888));
        view(R.id.chart_view).draw(canvas);
        String drawn = "";
        for (int i = 0; i < 12; i++) drawn += shadowOf(canvas).getDrawnTextEvent(i).text + ", ";
        // The low reference line, the values over time, the high line, the dates.
        assertEquals("120.0 г/л, 120.0 г/л, 120.0 г/л, 128.0 г/л, 117.0 г/л, 132.0 г/л, 160.0 г/л, 160.0 г/л, 160.0 г/л, "
                + "10.03.26, 22.07.26, 30.11.26, ", drawn);
        // Three points fit the 304 px the chart has on a 320 px screen: centred, 100 px apart.
        assertEquals(List.of(52f, 152f, 252f), IntStream.of(9, 10, 11).mapToObj(i -> shadowOf(canvas).getDrawnTextEvent(i).x).collect(Collectors.toList()));
    }

    @Test
    public void anOrderAnsweredWithoutDataIsSkipped() {
        ApiServer.Handler results = api.routes.get("/Profile/GetResultsToHtml");
        AtomicBoolean first = new AtomicBoolean(true);
        // Only the first results call answers with no data; every later one gets the real handler.
        api.routes.put("/Profile/GetResultsToHtml", r -> first.getAndSet(false) ? null : results.handle(r));
        cabinet();
        tap(R.id.lv_profiles, ANNA);
        click(R.id.btn_dynamic);
        waitUntil(() -> view(R.id.rl_analysis).isEnabled());
        // The empty answer was really served, and the dynamics still loaded after it.
        assertFalse(first.get());
    }

    @Test
    public void preOrdersNewOneMarkedAndDeleted() throws Exception {
        // Builds a pre-order on the server the way the pre-order screens would: an item, an id,
        // the customer, then the numbered order.
        stand("/PreOrder/PreOrderItem", "hxid", "06-001", "city", "Москва");
        String id = stand("/PreOrder/GetPreOrderId");
        stand("/v2/PreOrder/SetPreOrderCustomer", "preOrderId", id, "lastName", "Иванова", "name", "Анна", "middleName", "Сергеевна",
                "day", "14", "month", "3", "year", "1985", "gender", "Женский", "email", "ivanova@example.com", "orderType", "Center");
        PreOrderNumber number = new Gson().fromJson(stand("/PreOrder/CreatePreOrderWithPrefix", "preOrderId", id, "city", "Москва"), PreOrderNumber.class);
        // The cabinet as the pre-order's confirmation opens it.
        PreOrderCustomer customer = new Gson().fromJson(stand("/PreOrder/GetPreOrderHistoryCustomerInfo", "preOrderNumber", "MSK-1002"), PreOrderCustomer.class);
        login();
        // The cabinet is given the new order's number and a profile built from that pre-order's
        // customer, and opens straight on the pre-orders tab.
        cab = start(CabinetActivity.class, new Intent(RuntimeEnvironment.getApplication(), CabinetActivity.class)
                .putExtra("newOrderNumber", number).putExtra("profile", ProfilePersonalData.fromCustomer(customer)));
        waitUntil(() -> rows(R.id.lv_pre_orders).size() == 2);
        assertTrue(view(R.id.lv_pre_orders).isShown());
        // Only the new pre-order's row has today's date and "Новый".
        String fresh = "Предзаказ № MSK-1002|" + LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + "|Новый|Сумма: 450 ₽";
        assertEquals(List.of(fresh, "Предзаказ № MSK-1001|20.11.2026|Сумма: 720 ₽"), rows(R.id.lv_pre_orders));
        longTap(R.id.lv_pre_orders, 1);
        bar(R.id.action_trash);
        // Only the older pre-order was deleted.
        waitUntil(() -> rows(R.id.lv_pre_orders).equals(List.of(fresh)));
        cab.onBackPressed();
        // Going back shows the profiles list with only the two profiles the server started with.
        waitUntil(() -> rows(R.id.lv_profiles).equals(List.of(KIRILL, ANNA)));
    }

    @Test
    public void orderOpenedByItsCode() {
        // With no user set, the order page finishes and starts the cabinet instead of loading the
        // order.
        Settings.getInstance().setUserId(null); // logged out, as SettingsActivity does; the instance outlives a test
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CabOrderActivity.class);
        Activity noUser = start(CabOrderActivity.class, new Intent(intent).putExtra("orderCode", "1602150003"));
        assertTrue(noUser.isFinishing());
        assertEquals(CabinetActivity.class.getName(), shadowOf(noUser).getNextStartedActivity().getComponent().getClassName());
        login();
        Activity unknown = start(CabOrderActivity.class, new Intent(intent).putExtra("orderCode", "1602159999"));
        // An unknown code closes the page once the answer comes.
        waitUntil(unknown::isFinishing);
        Activity order = start(CabOrderActivity.class, new Intent(intent).putExtra("orderCode", "1602150003"));
        waitUntil(() -> texts(order).containsAll(List.of("1602150003", "Центр на Таганке", ANNA)));
    }

    private void cabinet() {
        // Logs in first, because the cabinet reads the user id when it starts.
        login();
        cab = start(CabinetActivity.class, new Intent(RuntimeEnvironment.getApplication(), CabinetActivity.class));
        // The list is empty until the profiles answer arrives.
        waitUntil(() -> !rows(R.id.lv_profiles).isEmpty());
    }

    private void anna() {
        cabinet();
        openAnna();
    }

    /** Opens Anna's profile and lets its page's requests finish, so their progress dialogs come before any dialog a test reads. */
    private void openAnna() {
        tap(R.id.lv_profiles, ANNA);
        waitUntil(() -> rows(R.id.lv_orders).size() == 4);
        // settle waits for the page's remaining requests, not just its orders.
        settle();
    }

    /**
     * The type is whatever the caller names; a mismatch fails with a ClassCastException where the
     * value is used.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) cab.findViewById(id);
    }

    private String text(int id) {
        return this.<TextView>view(id).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        // A condition already true idles the main looper once: posted work runs, but running
        // requests are not waited for.
        waitUntil(() -> true);
    }

    /** The texts of each row of a list, each row's joined by "|". */
    private List<String> rows(int id) {
        return rows((ListView) view(id));
    }

    private static List<String> rows(ListView lv) {
        List<String> rows = new ArrayList<>();
        // Each row is built fresh with getView(i, null, lv), so rows outside the screen are read
        // too; a missing list or adapter yields an empty list.
        for (int i = 0; lv != null && lv.getAdapter() != null && i < lv.getCount(); i++) rows.add(row(lv.getAdapter().getView(i, null, lv)));
        return rows;
    }

    /**
     * A text view adds its own text; then each visible child adds its text after a "|". For a row
     * with title, date and status views this gives "title|date|status". A child that is gone or
     * invisible adds nothing.
     */
    private static String row(View v) {
        String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View child = ((ViewGroup) v).getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) text += (text.isEmpty() ? "" : "|") + row(child);
        }
        return text;
    }

    private List<Boolean> marks(int id) {
        ListView lv = view(id);
        // A row counts as new only if its background is a ColorDrawable of exactly this color; any
        // other background fails the cast.
        int color = cab.getResources().getColor(R.color.order_item_new);
        return IntStream.range(0, lv.getCount()).mapToObj(i -> ((ColorDrawable) lv.getAdapter().getView(i, null, lv).getBackground())
                .getColor() == color).collect(Collectors.toList());
    }

    private void tap(int id, String text) {
        ListView lv = view(id);
        // The first row whose joined text starts with the given text is tapped, so ANNA opens the
        // first of the namesakes.
        int i = IntStream.range(0, lv.getCount()).filter(r -> rows(lv).get(r).startsWith(text)).findFirst().getAsInt();
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        waitUntil(() -> true);
    }

    private void longTap(int id, int row) {
        ListView lv = view(id);
        // Uses the row's laid-out child, offset by the first visible position, so the row must be
        // on screen.
        int y = lv.getChildAt(row - lv.getFirstVisiblePosition()).getTop() + 10;
        lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Two seconds of looper time pass between DOWN and UP so the long-press fires.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        lv.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 10, y, 0));
        waitUntil(() -> true);
    }

    private void bar(int id) {
        // Searches the whole window, where the action bar's items are; callers wait for the result
        // themselves.
        cab.getWindow().getDecorView().findViewById(id).performClick();
    }

    /** Taps an item of the menu; returns the list of the dialog it opens. */
    private ListView menu(int id) {
        // Kept so the wait below sees a dialog newer than the one already shown.
        Dialog before = ShadowDialog.getLatestDialog();
        bar(id);
        waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(R.id.lv_pattern_results) != null);
        return ShadowDialog.getLatestDialog().findViewById(R.id.lv_pattern_results);
    }

    /** The message of the alert shown, whose button then closes it; or null. */
    private static String answer() {
        Dialog d = ShadowDialog.getLatestDialog();
        // null while no alert is showing, which lets waitUntil poll for one.
        if (!(d instanceof AlertDialog) || !d.isShowing()) return null;
        String message = shadowOf((AlertDialog) d).getMessage().toString();
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return message;
    }

    /** Taps a selector of the dynamics and picks an item on the list it opens; returns the list. */
    private List<String> select(int id, String item) throws Exception {
        click(id);
        // The for-result record gives the intent whose result is delivered below; next then starts
        // the same selector.
        Intent intent = shadowOf(cab).getNextStartedActivityForResult().intent;
        Activity list = next(cab);
        ListView lv = list.findViewById(R.id.lv_addr);
        List<String> items = rows(lv);
        // The item must be listed; otherwise indexOf gives -1.
        lv.performItemClick(null, items.indexOf(item), 0);
        shadowOf(cab).receiveResult(intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        waitUntil(() -> true);
        return items;
    }

    private void fill(String... texts) {
        int[] ids = {R.id.et_last_name, R.id.et_first_name, R.id.et_middle_name, R.id.et_birthday};
        // Fields are filled in this order from the first; fewer texts leave the later fields as
        // they were.
        for (int i = 0; i < texts.length; i++) this.<EditText>view(ids[i]).setText(texts[i]);
    }

    private void pick(LocalDate date) {
        // The birth date field opens its date picker on a touch UP.
        view(R.id.et_birthday).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker counts months from 0, hence the minus one.
        d.getDatePicker().updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
    }

    private void pull(int id) {
        pull((SwipeRefreshLayout) view(id));
    }

    /** Calls the stand-in as another client of the account would; returns the Result it answers. */
    private String stand(String path, String... params) throws Exception {
        String q = "webAccountId=" + USER;
        // Parameters come as name and value pairs; only the values are URL-encoded.
        for (int i = 0; i < params.length; i += 2) q += "&" + params[i] + "=" + URLEncoder.encode(params[i + 1], "UTF-8");
        URLConnection c = new URL(api.url() + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(q.getBytes("UTF-8"));
        // The "\A" delimiter reads the whole answer as one token.
        String answer = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(answer, answer.contains("\"Status\":\"Success\""));
        // Keeps what follows "Result": up to the last closing brace, so
        // {"Status":"Success","Result":[1,2]} yields [1,2].
        return answer.replaceAll("(?s).*\"Result\":(.*)}", "$1");
    }
}
