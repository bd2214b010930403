/*
 * Checks the pre-order on a Russian-locale device, from basket to cabinet. Items are put in the
 * basket through PreOrderService, and PreOrderActivity is then driven step by step: the list with
 * totals and removals, the biomaterial choice, a visit to a centre or at home with date and
 * address, the patient form with its profile choice and field checks, and the confirmation. Each
 * action is followed by settle before the screen is read. call turns a service callback into a
 * return value; pick drives SelectItemActivity by hand and hands its result back; press confirms
 * an alert by its message; total reads the last price on the screen. The last tests call the
 * order-history and pre-order services directly.
 */
package ru.zaldevel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.briletec.server.data.JsResult;
import com.briletec.server.listeners.OnCallListener;
import com.briletec.server.listeners.SimpleCallListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import ru.zaldevel.model.PreOrderCustomer;
import ru.zaldevel.model.PreOrderItemsArray;
import ru.zaldevel.model.ProfilePersonalData;
import ru.zaldevel.model.Settings;
import ru.zaldevel.model.StringArray;
import ru.zaldevel.screens.CatalogActivity;
import ru.zaldevel.screens.PreOrderActivity;
import ru.zaldevel.screens.SelectItemActivity;
import ru.zaldevel.server.PreOrderService;
import stub.ApiServer;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pre-order, its rules and the PreOrderService calls of the order history, on a Russian phone. */
@Config(qualifiers = "ru")
public class PreOrderTest extends AppTest {
    /**
     * A second account, used for the card balance test.
     */
    static final String PETROV = "0b9d8e7f-1a2b-4c3d-8e9f-5a6b7c8d9e02";
    /**
     * Day format for dates on screen and sent to the service, e.g. 05.07.1990.
     */
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /** Runs a service call of the app and gives its result. */
    static JsResult call(Consumer<OnCallListener> request) {
        // The anonymous listener fills the array from either callback. Errors are returned as
        // well, so callers check isSuccess.
        JsResult[] result = {null};
        request.accept(new SimpleCallListener() {
            @Override public void onSuccess(JsResult r) { result[0] = r; }
            @Override public void onError(JsResult r) { result[0] = r; }
        });
        waitUntil(() -> result[0] != null);
        return result[0];
    }

    /** Logs the account in, in the city, and puts the analyses in its basket as the catalog does. */
    static void basket(String user, String city, String... hxids) {
        // User and region are saved in Settings before items are added, and each preOrderItem must
        // succeed.
        login();
        Settings.getInstance().setUserId(user);
        Settings.getInstance().setRegion(city);
        Settings.getInstance().save();
        for (String hxid : hxids) assertTrue(call(l -> PreOrderService.preOrderItem(hxid, city, user, l)).isSuccess());
    }

    /** The pre-order, opened with the intent of the basket panel. */
    static PreOrderActivity open() {
        // Starts the screen with a plain intent, as the basket panel does.
        PreOrderActivity a = start(PreOrderActivity.class, new Intent(RuntimeEnvironment.getApplication(), PreOrderActivity.class));
        settle();
        return a;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        settle();
    }

    /** The digits of the total, the last price on the screen. */
    static String total(Activity a) {
        ArrayList<View> prices = new ArrayList<>();
        // Gathers every view whose text holds "₽"; the last one is the total, with everything but
        // digits stripped, e.g. "830 ₽" gives "830".
        a.getWindow().getDecorView().findViewsWithText(prices, "₽", View.FIND_VIEWS_WITH_TEXT);
        return ((TextView) prices.get(prices.size() - 1)).getText().toString().replaceAll("[^0-9]", "");
    }

    /** Presses the positive button of the alert shown, which has the message. */
    static void press(String message) {
        settle();
        // The latest alert must be showing and carry exactly this message before its positive
        // button is pressed.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(message, shadowOf(d).getMessage().toString());
        d.getButton(BUTTON_POSITIVE).performClick();
        settle();
    }

    static void remove(Activity a, int list, int row, String title) {
        ((ViewGroup) a.findViewById(list)).getChildAt(row).findViewById(R.id.btn_remove_analysis).performClick();
        // The confirmation names the item in «» quotes.
        press("Удалить «" + title + "» из корзины?");
    }

    /** Taps the view, picks the item (null: the first) in the list it opens; gives the items offered. */
    static List<String> pick(Activity a, int id, String item) {
        a.findViewById(id).performClick();
        // The tap starts the select screen through an intent, which is taken here and started by
        // hand. Its row is clicked by index, 0 when item is null. Its result code and intent are
        // then given back to the first screen.
        Intent request = shadowOf(a).getNextStartedActivity();
        SelectItemActivity select = start(SelectItemActivity.class, request);
        List<String> items = request.getStringArrayListExtra(SelectItemActivity.KEY_ITEMS);
        ((ListView) select.findViewById(R.id.lv_addr)).performItemClick(null, item == null ? 0 : items.indexOf(item), 0);
        shadowOf(a).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        settle();
        return items;
    }

    /** The suggestions of an autocomplete field. */
    static List<String> offered(Activity a, int id) {
        ListAdapter adapter = ((AutoCompleteTextView) a.findViewById(id)).getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) items.add((String) adapter.getItem(i));
        return items;
    }

    /** Sets the birth date in the date picker that a tap on the field opens. */
    static void birthDate(Activity a, int year, int month, int day) {
        long t = SystemClock.uptimeMillis();
        // One ACTION_UP touch at (0, 0) stands for a tap on the birthday field.
        a.findViewById(R.id.et_birthday).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are 1-based here and 0-based in DatePicker: birthDate(a, 1990, 7, 5) calls
        // updateDate(1990, 6, 5), July 5th.
        picker.updateDate(year, month - 1, day);
        picker.getButton(BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The days of a home visit: the next six after today, Sundays skipped. */
    static List<LocalDate> visitDays() {
        List<LocalDate> days = new ArrayList<>();
        // Starts tomorrow and stops at six days, skipping Sundays. If today is a Saturday, Sunday
        // is skipped and the days run Monday to Saturday.
        for (LocalDate d = LocalDate.now().plusDays(1); days.size() < 6; d = d.plusDays(1)) {
            if (d.getDayOfWeek() != DayOfWeek.SUNDAY) days.add(d);
        }
        return days;
    }

    /** On the patient form: Ivanova's profile and an email, then on. */
    static void asIvanova(Activity a) {
        // The profile row, then the email; btn_mobile_service is the button that moves the form
        // on.
        pick(a, R.id.rl_profile, "Иванова Анна Сергеевна");
        type(a, R.id.et_email, "ivanova@example.com");
        click(a, R.id.btn_mobile_service);
    }

    @Test
    public void basketListsItemsTotalsAndRemovals() throws Exception {
        basket(USER, "Москва", "06-001", "06-002");
        ActivityController<CatalogActivity> catalog = Robolectric.buildActivity(CatalogActivity.class).setup().visible();
        settle();
        // The basket panel shows the count and the cost: 2 items, 830₽.
        assertEquals("2 830₽", text(catalog.get(), R.id.tv_count) + " " + text(catalog.get(), R.id.tv_cost));
        click(catalog.get(), R.id.fr_basket);
        Activity a = next(catalog.pause().get());
        settle();
        assertTrue(texts(a).containsAll(Arrays.asList("Глюкоза", "Выберите биоматериал", "Холестерин общий", "380 ₽",
                "Печатный бланк результатов", "100 ₽")));
        // 830 = 350 + 380 for the two analyses, plus 100 for the printed results form.
        assertEquals("830", total(a));
        click(a, R.id.btn_continue);
        // Going on without a biomaterial chosen shows a warning and stays on the list.
        assertEquals("Выберите биоматериал для всех анализов", text(a, R.id.tv_warning));

        // Each removal asks first. 830 - 100 = 730, then 730 - 380 = 350, and the last removal
        // leaves the basket empty.
        remove(a, R.id.lv_services, 0, "Печатный бланк результатов");
        assertEquals("730", total(a));
        remove(a, R.id.lv_analyses, 1, "Холестерин общий");
        assertEquals("350", total(a));
        remove(a, R.id.lv_analyses, 0, "Глюкоза");
        press("Корзина пуста");
        // Once the empty-basket alert is confirmed the screen closes, and the resumed catalog
        // panel reads 0 items at 0₽.
        assertTrue(a.isFinishing());
        catalog.resume();
        settle();
        assertEquals("0 0₽", text(catalog.get(), R.id.tv_count) + " " + text(catalog.get(), R.id.tv_cost));
    }

    @Test
    public void removalAskedBeforeRecreationIsDoneAfterIt() {
        basket(USER, "Москва", "06-001", "06-002");
        ActivityController<PreOrderActivity> c = Robolectric.buildActivity(PreOrderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PreOrderActivity.class)).setup().visible();
        settle();
        Object[][] removals = {{R.id.lv_services, 0, "Печатный бланк результатов", "730"}, {R.id.lv_analyses, 1, "Холестерин общий", "350"}};
        for (Object[] r : removals) {
            ((ViewGroup) c.get().findViewById((int) r[0])).getChildAt((int) r[1]).findViewById(R.id.btn_remove_analysis).performClick();
            settle();
            c.recreate();
            settle();
            press("Удалить «" + r[2] + "» из корзины?");
            assertEquals(r[3], total(c.get()));
        }
    }

    @Test
    public void mobileServiceAsksDateAndAddress() {
        basket(USER, "Москва", "06-002");
        PreOrderActivity a = open();
        // Checking this box chooses a home visit; going on without a date gives the warning.
        click(a, R.id.cb_preorder_type_choose);
        click(a, R.id.btn_continue);
        assertEquals("Выберите дату выезда", text(a, R.id.tv_warning));
        DateTimeFormatter label = DateTimeFormatter.ofPattern("dd.MM (EEEE)", new Locale("ru"));
        // Offered dates read "dd.MM (EEEE)" with the Russian day name, one for each of the six
        // visit days; null picks the first.
        assertEquals(visitDays().stream().map(label::format).collect(Collectors.toList()), pick(a, R.id.rl_date, null));

        click(a, R.id.btn_continue);
        // With a home visit the phone is required, so its label gains an asterisk.
        assertEquals("Мобильный телефон *", text(a, R.id.tv_cell_phone));
        type(a, R.id.et_cell_phone, "9037654321");
        asIvanova(a);
        assertEquals("Введите адрес", text(a, R.id.tv_address_warning));
        type(a, R.id.et_address, "Лесная, 5");
        click(a, R.id.btn_mobile_service);
        assertEquals("Выезд на дом", text(a, R.id.tv_order_type));
        assertEquals(visitDays().get(0).format(DAY), text(a, R.id.tv_desired_date));
        assertEquals("Лесная, 5", text(a, R.id.tv_address));
        assertTrue(texts(a).containsAll(Arrays.asList("Выезд медсестры на дом", "1200 ₽")));
        // 1680 = 380 for the analysis + 100 for the printed form + 1200 for the nurse's visit.
        assertEquals("1680", total(a));
    }

    @Test
    public void patientFormFillsFromProfileAndChecksEmail() {
        basket(USER, "Москва", "06-002");
        PreOrderActivity a = open();
        click(a, R.id.btn_continue);
        // Phones and emails from the account's profiles are offered as suggestions, phones in
        // "(916)1234567" form.
        assertEquals(Arrays.asList("(916)1234567", "(903)7654321"), offered(a, R.id.et_cell_phone));
        assertEquals(Arrays.asList("ivanova@example.com", "anna.ivanova@example.org"), offered(a, R.id.et_email));
        assertEquals(Arrays.asList("Новый пациент", "Иванов Кирилл Андреевич", "Иванова Анна Сергеевна"),
                pick(a, R.id.rl_profile, "Иванов Кирилл Андреевич"));
        // Picking a profile fills the birth date and locks the last name.
        assertEquals("21.06.2015", text(a, R.id.et_birthday));
        assertFalse(a.findViewById(R.id.et_last_name).isEnabled());
        // The suggestion "(903)7654321" is shown in the summary as "9037654321".
        type(a, R.id.et_cell_phone, offered(a, R.id.et_cell_phone).get(1));
        type(a, R.id.et_email, "anna@mail");
        click(a, R.id.btn_mobile_service);
        // "anna@mail" is refused; the full address is accepted.
        assertEquals("Введите корректный e-mail", text(a, R.id.tv_email_warning));
        type(a, R.id.et_email, "anna.ivanova@example.org");
        click(a, R.id.btn_mobile_service);
        assertTrue(texts(a).containsAll(Arrays.asList("Иванов Кирилл Андреевич", "Мужской", "21.06.2015", "9037654321",
                "anna.ivanova@example.org")));
    }

    @Test
    public void profileRowWaitsForTheProfiles() {
        basket(USER, "Москва", "06-002");
        // The profiles request fails with this message; it appears in an alert.
        api.routes.put("/Profile/GetProfilePersonalDatas", r -> {
            throw new ApiServer.Fail("Сервис недоступен");
        });
        PreOrderActivity a = open();
        click(a, R.id.btn_continue);
        press("Сервис недоступен");
        // Without profiles the profile row opens no screen.
        click(a, R.id.rl_profile);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void confirmSendsThePreOrderToTheCabinet() throws Exception {
        basket(USER, "Москва", "06-002", "08-001");
        PreOrderActivity a = open();
        click(a, R.id.btn_continue);
        asIvanova(a);
        assertTrue(texts(a).containsAll(Arrays.asList("В медицинском центре", "Иванова Анна Сергеевна", "Женский", "14.03.1985",
                "· Кровь сдаётся утром, с 8 до 11 часов", "Холестерин общий", "ТТГ (тиреотропный гормон)", "Печатный бланк результатов")));
        // The preparations list has 3 rows for these analyses.
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.lv_preparations)).getChildCount());
        // 1000 = 380 + 520 for the two analyses and the printed form together.
        assertEquals("1000", total(a));
        // The registration date begins with today's date.
        assertTrue(text(a, R.id.tv_pre_order_registration).startsWith(LocalDate.now().format(DAY)));
        click(a, R.id.btn_mobile_service);
        Activity cabinet = next(a);
        settle();
        List<String> texts = texts(cabinet);
        assertEquals("Иванова Анна Сергеевна", texts.get(0));
        // In the cabinet the status sits two texts after the pre-order number.
        assertEquals("Новый", texts.get(texts.indexOf("Предзаказ № MSK-1002") + 2));
        // After sending, the current pre-order id reads 0.
        assertEquals(0, (int) call(l -> PreOrderService.getPreOrderId(USER, l)).getData(Integer.class));
    }

    @Test
    public void preOrderHistoryCalls() {
        // Order-history calls for a sent pre-order, each parsed into its model class.
        PreOrderCustomer customer = call(l -> PreOrderService.getPreOrderHistoryCustomerInfo(USER, "MSK-1001", l)).getData(PreOrderCustomer.class);
        assertEquals("Иванова Анна Сергеевна 14.03.1985", customer.getFullName() + " " + customer.getBirthday());
        PreOrderItemsArray items = call(l -> PreOrderService.getPreOrderHistoryItems(USER, "MSK-1001", l)).getData(PreOrderItemsArray.class);
        assertEquals("Клинический анализ крови 420", items.get(0).getTitle() + " " + items.get(0).getPrice());
        assertEquals(Arrays.asList("Кровь сдаётся натощак или через 3 часа после лёгкого приёма пищи"),
                call(l -> PreOrderService.getPreOrderHistoryPreparations(USER, "MSK-1001", "Москва", l)).getData(StringArray.class));

        basket(USER, "Москва", "06-002");
        // A fresh basket gives the id that the following calls work on.
        int id = call(l -> PreOrderService.getPreOrderId(USER, l)).getData(Integer.class);
        assertEquals(Arrays.asList("Центр на Тверской", "Центр на Таганке", "Центр в Крылатском"),
                call(l -> PreOrderService.getPreOrderAvailableAccounts("Москва", id, l)).getData(StringArray.class));
        // Choosing a centre sets the type to Center; setting a visit date then turns it into
        // MobileService.
        assertTrue(call(l -> PreOrderService.setPreOrderAccount("Центр на Таганке", id, l)).isSuccess());
        assertEquals("Center", call(l -> PreOrderService.getPreOrderType(id, l)).getData(String.class));
        assertTrue(call(l -> PreOrderService.setPreOrderMobileService(visitDays().get(0).format(DAY), id, l)).isSuccess());
        assertEquals("MobileService", call(l -> PreOrderService.getPreOrderType(id, l)).getData(String.class));
    }

    @Test
    public void totalOfItemsAndServicesWithBiomaterialRule() {
        basket(USER, "Москва", "06-001", "06-002");
        PreOrderActivity a = open();
        // Two biomaterials are offered. Venous blood adds a 200 ₽ draw: 830 + 200 = 1030.
        assertEquals(Arrays.asList("Кровь из вены", "Кровь из пальца"), pick(a, R.id.tv_show_bioms, "Кровь из вены"));
        assertTrue(texts(a).containsAll(Arrays.asList("Кровь из вены", "Взятие крови из вены", "200 ₽")));
        assertEquals("1030", total(a));
        // Finger blood swaps that draw for a 150 ₽ one: 830 + 150 = 980.
        pick(a, R.id.tv_show_bioms, "Кровь из пальца");
        assertTrue(texts(a).containsAll(Arrays.asList("Взятие капиллярной крови", "150 ₽")));
        assertFalse(texts(a).contains("Взятие крови из вены"));
        assertEquals("980", total(a));
        click(a, R.id.btn_continue);
        // With a biomaterial chosen, going on opens the patient form.
        assertTrue(a.findViewById(R.id.rl_profile).isShown());
    }

    @Test
    public void mobileServiceNoneInKrasnodar() {
        basket(USER, "Краснодар", "06-002");
        PreOrderActivity a = open();
        // In Krasnodar no home-visit box is shown, and the phone label has no asterisk.
        assertFalse(a.findViewById(R.id.cb_preorder_type_choose).isShown());
        click(a, R.id.btn_continue);
        assertEquals("Мобильный телефон", text(a, R.id.tv_cell_phone));
    }

    @Test
    public void patientChecksAndBirthDate() {
        basket(USER, "Москва", "06-002");
        PreOrderActivity a = open();
        click(a, R.id.btn_continue);
        pick(a, R.id.rl_profile, "Новый пациент");
        type(a, R.id.et_email, "mary@mail");
        type(a, R.id.et_first_name, "Mary1");
        // the field, what is typed there, then where the warning shows and what it says
        Object[][] steps = {{R.id.et_last_name, "И", R.id.tv_last_name_warning, "Введите фамилию"},
                {R.id.et_last_name, "Петрова-Водкина", R.id.tv_first_name_warning, "Введите имя"},
                {R.id.et_first_name, "Mary", R.id.tv_middle_name_warning, "Введите отчество"},
                {R.id.et_middle_name, "Ивановна", R.id.tv_birthday_warning, "Укажите дату рождения"},
                {R.id.et_cell_phone, "91612345", R.id.tv_phone_warning, "Неверный формат телефона"},
                {R.id.et_cell_phone, "9161234567", R.id.tv_email_warning, "Введите корректный e-mail"}};
        // Each step fixes one field and presses on; the next field's warning then shows. So the
        // checks run in this order: last name, first name, middle name, birth date, phone, email.
        // "И" is refused as a last name, "Mary1" as a first name and "91612345" as a phone.
        for (Object[] step : steps) {
            type(a, (int) step[0], (String) step[1]);
            click(a, R.id.btn_mobile_service);
            assertEquals(step[3], text(a, (int) step[2]));
            // Before the birth date is fixed, a date in next year is refused by an alert and the
            // field is cleared.
            if (step[1].equals("Ивановна")) {
                birthDate(a, LocalDate.now().getYear() + 1, 1, 1);
                press("Неверная дата рождения");
                assertEquals("", text(a, R.id.et_birthday));
                birthDate(a, 1990, 7, 5);
            }
        }
        type(a, R.id.et_email, "mary@mail.ru");
        click(a, R.id.btn_mobile_service);
        // The summary shows the full name and the birth date in dd.MM.yyyy form.
        assertEquals("Петрова-Водкина Mary Ивановна 05.07.1990", text(a, R.id.tv_fullname) + " " + text(a, R.id.tv_birth_date));
        int id = call(l -> PreOrderService.getPreOrderId(USER, l)).getData(Integer.class);
        PreOrderCustomer customer = call(l -> PreOrderService.getPreOrderCustomerInfo(USER, id, l)).getData(PreOrderCustomer.class);
        assertEquals("05.07.1990", customer.getBirthday());
        // The customer stored by the service keeps "05.07.1990"; for the server the date becomes
        // "1990-07-05T00:00:00".
        assertEquals("1990-07-05T00:00:00", ProfilePersonalData.fromCustomer(customer).getBirthDateForServer());
    }

    @Test
    public void cardPointsInPluralForm() {
        basket(PETROV, "Москва", "06-002");
        // This account's card holds 95 points, shown with the plural form "баллов".
        assertEquals("На карте 95 баллов", text(open(), R.id.tv_card_balance));
    }
}
