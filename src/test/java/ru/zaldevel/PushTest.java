/*
 * Checks the push path from end to end. The registration id the app keeps in Settings must reach
 * the test api account's device tokens at start and at login, and must leave them at logout. An
 * order message must become a notification whose tap opens that order. push drives one message
 * through the manifest's receiver and the service it starts, then returns what the notification
 * manager holds.
 */
package ru.zaldevel;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.Set;

import ru.zaldevel.model.Settings;
import ru.zaldevel.screens.CabinetActivity;
import ru.zaldevel.screens.LoginActivity;
import ru.zaldevel.screens.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The push id and the order notification. */
public class PushTest extends AppTest {

    /**
     * The notifications posted after a push message of this type for this order reaches the app's
     * receiver, with the service it starts run as the system runs it.
     */
    private static List<Notification> push(String type, String order) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The action and the package category route the broadcast to a receiver registered for
        // them; the extras carry the message type and the order code.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("ru.zaldevel")
                .putExtra("typeNotification", type).putExtra("orderCode", order));
        // Broadcasts are delivered on the main looper, so idling it runs the receiver before the
        // started service is read.
        shadowOf(Looper.getMainLooper()).idle();
        // This is null if the receiver started no service, so every message type pushed here must
        // start one, including the type 2 message in otherMessagePostsNothing.
        Intent started = shadowOf(app).getNextStartedService();
        // The service class is read from the intent, not named here, and handleIntent runs the
        // service's work at once on this thread.
        Robolectric.buildIntentService(Class.forName(started.getComponent().getClassName()).asSubclass(IntentService.class), started)
                .create().handleIntent().destroy();
        // Returns every notification still posted, so two messages posted under the same
        // notification id leave one entry.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void pushIdIsSentAtStartAndLoginAndClearedAtLogout() throws Exception {
        // The app gets and stores a registration id by itself, before any login.
        waitUntil(() -> Settings.getInstance().getGcmRegId() != null);
        String id = Settings.getInstance().getGcmRegId();
        assertEquals(1, Settings.getInstance().getAppVersion());
        // The set is fetched once and checked after later steps, so the waits below see changes
        // only if this is the set the test api itself updates.
        Set<String> tokens = api.accounts.get(USER).deviceTokens;
        Application app = RuntimeEnvironment.getApplication();

        login();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("ru.zaldevel");
        // The launcher activity is resolved from the manifest and taken through its lifecycle by
        // setup; with a user logged in, this start must send the id.
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        waitUntil(() -> tokens.contains(id) && splash.isFinishing());

        // Logging out from settings must remove the id, leaving the set empty.
        start(SettingsActivity.class, new Intent(app, SettingsActivity.class)).findViewById(R.id.btn_logout).performClick();
        waitUntil(tokens::isEmpty);

        // The stored hash is the SHA-512 digest as hex padded to 128 digits. 64 bytes give 128
        // digits, but a digest whose first byte is 0x0a gives only 127 digits from BigInteger
        // alone, so %0128x restores the leading zero.
        api.accounts.get(USER).passwordHash = String.format("%0128x",
                new BigInteger(1, MessageDigest.getInstance("SHA-512").digest("Pass-2024".getBytes("UTF-8"))));
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        ((EditText) login.findViewById(R.id.et_email)).setText("ivanova@example.com");
        ((EditText) login.findViewById(R.id.et_password)).setText("Pass-2024");
        ((ViewGroup) login.findViewById(R.id.et_password).getParent()).getChildAt(2).performClick();
        // The login button is reached by its position, index 2 in the password field's parent.
        // Login must finish this screen, send the id again and open the cabinet.
        waitUntil(login::isFinishing);
        assertTrue(tokens.contains(id));
        assertEquals(CabinetActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void orderMessagePostsNotificationThatOpensTheOrder() throws Exception {
        login();
        push("1", "1602150001");
        // A second message before the tap: the one notification and its tap tell of the second order.
        List<Notification> posted = push("1", "1602150003");
        assertEquals(1, posted.size());
        assertEquals("Готовы результаты заказа 1602150003", shadowOf(posted.get(0)).getContentText());

        // Sending the content intent records the activity it starts on the application's shadow;
        // that activity is then started with this same intent, so the intent's extras reach it.
        posted.get(0).contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity order = start(Class.forName(tap.getComponent().getClassName()).asSubclass(Activity.class), tap);
        // The order's details load after the screen starts, so the test waits for loaded text
        // before it checks the order code.
        waitUntil(() -> texts(order).contains("Иванова Анна Сергеевна"));
        assertTrue(texts(order).contains("1602150003"));
    }

    @Test
    public void otherMessagePostsNothing() throws Exception {
        login();
        // A type 2 message still passes through the receiver and a service, but must leave no
        // notification.
        assertTrue(push("2", "1602150003").isEmpty());
    }
}
