/*
 * Robolectric tests that drive the real account activities against the api object from AppTest.
 * They cover login with validation and push-token upload, password reset by email, the
 * registration and agreement links, region choice, logout and saved settings, plus checks of the
 * password hash, the email format and login errors. The helpers click by visible text, type into
 * fields and confirm alerts, so each test reads as a series of user steps. All tests share the
 * singleton Settings, and waitUntil polls for results that do not arrive at once.
 */
package ru.zaldevel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import ru.zaldevel.model.Settings;
import ru.zaldevel.screens.CabinetActivity;
import ru.zaldevel.screens.ForgotPasswordActivity;
import ru.zaldevel.screens.LoginActivity;
import ru.zaldevel.screens.SettingsActivity;
import ru.zaldevel.screens.UserAgreementActivity;
import ru.zaldevel.utils.HelixUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login, forgotten password, registration and agreement, settings. */
public class AccountTest extends AppTest {

    static LoginActivity loginScreen() {
        return start(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
    }

    /** Clicks the shown view with the text of resId. */
    static void click(Activity a, int resId) {
        // find searches the whole decor view for that text, so the assertion fails when the label
        // is missing or when performClick finds no click listener.
        View v = find(a.getWindow().getDecorView(), a.getString(resId));
        assertTrue(a.getString(resId), v != null && v.performClick());
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Waits for an alert with the message, then presses its OK. */
    static void expectAlert(String message) {
        // The dialog must show exactly this message, and waiting covers alerts raised only after a
        // request finishes.
        waitUntil(() -> alert() != null && message.contentEquals(
                ((TextView) alert().findViewById(android.R.id.message)).getText()));
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waiting for the dialog to close keeps the next expectAlert from matching the same
        // dialog.
        waitUntil(() -> alert() == null);
    }

    static void logIn(Activity a, String email, String password) {
        type(a, R.id.et_email, email);
        type(a, R.id.et_password, password);
        click(a, R.string.lay_login);
    }

    @Test
    public void loginStoresUserSendsPushIdAndOpensCabinet() throws Exception {
        // The push id is set before login, so the test can check that it reaches the account's
        // device tokens.
        Settings.getInstance().setGcmRegId("push-9");
        LoginActivity login = loginScreen();
        // An empty password must bring up the alert asking for both login and password.
        logIn(login, "ivanova@example.com", "");
        expectAlert(login.getString(R.string.enter_login_pass));
        // The second attempt pads both fields with spaces and must still log in as USER.
        logIn(login, " ivanova@example.com ", "secret1 ");
        waitUntil(login::isFinishing);
        // The login screen finishes and the next started activity has to be the cabinet.
        Activity cabinet = next(login);
        assertTrue(cabinet instanceof CabinetActivity);
        assertEquals(USER, Settings.getInstance().getUserId());
        assertTrue(api.accounts.get(USER).deviceTokens.contains("push-9"));
        assertTrue(texts(cabinet).contains(cabinet.getString(R.string.tab_cabinet_lower)));
    }

    @Test
    public void forgotPasswordChecksEmailSendsAndCloses() throws Exception {
        LoginActivity login = loginScreen();
        click(login, R.string.lay_forgot_password);
        Activity forgot = next(login);
        assertTrue(forgot instanceof ForgotPasswordActivity);
        String oldHash = api.accounts.get(USER).passwordHash;
        // An address without a top-level domain must fail the format check first.
        type(forgot, R.id.et_email, "ivanova@example");
        click(forgot, R.string.lay_send);
        expectAlert(forgot.getString(R.string.validate_5));
        type(forgot, R.id.et_email, "nobody@example.com");
        click(forgot, R.string.lay_send);
        // An unknown address must show the server's own message and leave the screen open for
        // another try.
        expectAlert("Пользователь с таким e-mail не найден");
        assertFalse(forgot.isFinishing());
        type(forgot, R.id.et_email, "ivanova@example.com");
        click(forgot, R.string.lay_send);
        expectAlert(forgot.getString(R.string.password_send));
        assertTrue(forgot.isFinishing());
        // A successful reset must have replaced the stored password hash.
        assertFalse(oldHash.equals(api.accounts.get(USER).passwordHash));
    }

    @Test
    public void registrationOpensBrowserAndAgreementShowsText() throws Exception {
        LoginActivity login = loginScreen();
        click(login, R.string.lay_registration);
        // Registration opens an external view intent instead of a screen of the app, so it is read
        // from the shadow's started intents.
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://login.example/reg"), browser.getData());
        click(login, R.string.lay_user_agreement);
        Activity agreement = next(login);
        assertTrue(agreement instanceof UserAgreementActivity);
        assertTrue(texts(agreement).contains(agreement.getString(R.string.agreement_text)));
        // The title shown on the agreement screen must be exactly the agreement title string.
        assertEquals(agreement.getString(R.string.agreement_title), agreement.getTitle().toString());
    }

    @Test
    public void settingsRegionSavedAndLogoutSwitchesDrawer() throws Exception {
        login();
        Settings.getInstance().setGcmRegId("push-12");
        // The token is added to the account by hand, so the logout step can check that it is
        // removed.
        api.accounts.get(USER).deviceTokens.add("push-12");
        SettingsActivity settings = start(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        settings.findViewById(R.id.rl_region).performClick();
        // The region list is started for a result. The test waits for that request and later hands
        // the result back with receiveResult, because Robolectric does not deliver it by itself.
        waitUntil(() -> shadowOf(settings).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(settings).peekNextStartedActivityForResult().intent;
        Activity select = next(settings);
        ListView list = select.findViewById(R.id.lv_addr);
        // Clicks the second row of the address list, which must select the region checked below.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(select.isFinishing());
        shadowOf(settings).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("Санкт-Петербург", ((TextView) settings.findViewById(R.id.tv_region)).getText().toString());

        settings.findViewById(R.id.btn_logout).performClick();
        assertNull(Settings.getInstance().getUserId());
        assertEquals(View.GONE, settings.findViewById(R.id.btn_logout).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.btn_card).getVisibility());
        // The token removal is awaited because it finishes after the logout click returns.
        waitUntil(() -> api.accounts.get(USER).deviceTokens.isEmpty());
        TextView drawerLogin = settings.findViewById(R.id.btn_cabinet);
        assertEquals(settings.getString(R.string.tab_login_lower), drawerLogin.getText().toString());
        drawerLogin.performClick();
        // After logout, the drawer entry must open the login screen instead of the cabinet.
        assertTrue(next(settings) instanceof LoginActivity);

        // Rule: the settings are saved, so a new Settings load and a new screen show them.
        reloadSettings();
        Activity again = start(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        assertEquals("Санкт-Петербург", ((TextView) again.findViewById(R.id.tv_region)).getText().toString());
        assertEquals(View.GONE, again.findViewById(R.id.btn_logout).getVisibility());
    }

    /** Rules: the password hash, the email format, the connection error's own message (saved settings: in the settings test). */
    @Test
    public void passwordHashKeepsLeadingZeros() throws Exception {
        // The hash method is private, so the test reaches it through reflection and calls it on a
        // started login screen.
        Method hash = LoginActivity.class.getDeclaredMethod("getPasswordHash", String.class);
        hash.setAccessible(true);
        // The expected hash starts with "00", which a hex conversion that drops leading zeros
        // would lose.
        assertEquals("00676741a7633a3846c83c1789e34e9a19de4cbefe2a0349e07aa407532b622754534b2cc9e0b609110dcba4a4de"
                + "4476a8c62f1184bd1e595574c6f5739e0223", hash.invoke(loginScreen(), "pass268"));
    }

    @Test
    public void emailFormat() {
        for (String good : new String[]{"ivanova@example.com", "a.b+c_d%e-f@mail-1.test.co.uk"}) {
            assertTrue(good, HelixUtils.checkFormat(good, HelixUtils.FORMAT_EMAIL));
        }
        // The rejected inputs include a missing top-level domain, a missing @, a space, a
        // one-letter top-level domain and a trailing space.
        for (String bad : new String[]{"ivanova@example", "ivanova.example.com", "a@b.com", "a b@example.com",
                "ivanova@example.c", "ivanova@example.com "}) {
            assertFalse(bad, HelixUtils.checkFormat(bad, HelixUtils.FORMAT_EMAIL));
        }
    }

    @Test
    public void connectionErrorHasItsOwnLoginMessageServerErrorShowsServerMessage() {
        LoginActivity login = loginScreen();
        logIn(login, "petrov@example.com", "qwerty2");
        // Wrong credentials must show the server's own message.
        expectAlert("Неверный e-mail или пароль");
        // Pointing the host at port 1 on the local machine makes the next login request fail to
        // connect.
        System.setProperty("helix.host", "http://127.0.0.1:1");
        logIn(login, "petrov@example.com", "qwerty22");
        // A connection failure has its own alert text, separate from server messages.
        expectAlert(login.getString(R.string.login_connection_error));
        // A failed connection must leave no user stored.
        assertNull(Settings.getInstance().getUserId());
    }
}
