/*
 * Exercises the side drawer that the app's screens share. Each drawer button finishes the current
 * screen and starts its own screen. Once a user logs in, the card button appears and the cabinet
 * button leads to the cabinet instead of login. The phone button first asks for two phone
 * permissions and shows a call dialog only when both are granted; the dialog's Yes starts a call
 * to the number from resources. Robolectric records permission requests but never answers them, so
 * the answers are fed in by hand.
 */
package ru.zaldevel;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import ru.zaldevel.screens.AddressesActivity;
import ru.zaldevel.screens.CabinetActivity;
import ru.zaldevel.screens.CardActivity;
import ru.zaldevel.screens.CatalogActivity;
import ru.zaldevel.screens.DrawerActivity;
import ru.zaldevel.screens.KbActivity;
import ru.zaldevel.screens.LoginActivity;
import ru.zaldevel.screens.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer of a drawer screen (the launcher start is Start). */
public class ShellTest extends AppTest {

    /** The catalog as the splash opens it. */
    private static CatalogActivity catalog() {
        return start(CatalogActivity.class, new Intent(RuntimeEnvironment.getApplication(), CatalogActivity.class));
    }

    /** Clicks a drawer button and starts the screen it asks for. */
    private static Activity open(Activity from, int buttonId) throws Exception {
        // A screen left through the drawer finishes, so each later open needs a fresh catalog;
        // next is handed the finished screen so it can start what that screen asked for.
        from.findViewById(buttonId).performClick();
        assertTrue(from.isFinishing());
        return next(from);
    }

    @Test
    public void drawerButtonsOpenTheirScreens() throws Exception {
        CatalogActivity screen = catalog();
        // While logged out, the card button is hidden and the cabinet button is labelled for login
        // and leads to LoginActivity.
        assertEquals(View.GONE, screen.findViewById(R.id.btn_card).getVisibility());
        assertEquals("Вход", ((Button) screen.findViewById(R.id.btn_cabinet)).getText().toString());
        // The catalog's own button keeps the catalog open instead of starting it again.
        screen.findViewById(R.id.btn_catalog).performClick();
        assertFalse(screen.isFinishing());
        assertEquals(AddressesActivity.class, open(screen, R.id.btn_addresses).getClass());
        assertEquals(KbActivity.class, open(catalog(), R.id.btn_kb).getClass());
        assertEquals(LoginActivity.class, open(catalog(), R.id.btn_cabinet).getClass());
        Activity settings = open(catalog(), R.id.btn_settings);
        assertEquals(SettingsActivity.class, settings.getClass());
        // The drawer on the settings screen leads back to the catalog.
        assertEquals(CatalogActivity.class, open(settings, R.id.btn_catalog).getClass());

        // After login the card button shows and opens CardActivity, and the cabinet button opens
        // the cabinet.
        login();
        screen = catalog();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_card).getVisibility());
        assertEquals(CardActivity.class, open(screen, R.id.btn_card).getClass());
        assertEquals(CabinetActivity.class, open(catalog(), R.id.btn_cabinet).getClass());
    }

    @Test
    public void phoneButtonAsksPermissionsThenCallDialogDials() {
        CatalogActivity screen = catalog();
        // The telephony service is given a SIM serial before the phone button is used.
        shadowOf((TelephonyManager) screen.getSystemService(Activity.TELEPHONY_SERVICE))
                .setSimSerialNumber("89701000000000000001");
        String[] phone = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE};
        // The phone button is found inside the drawer by its text, which is the phone number
        // itself.
        View button = find(screen.findViewById(R.id.drawer), screen.getString(R.string.call_number));

        // the user denies: no dialog
        button.performClick();
        // The request is read back from the activity's shadow, and its code is reused below for
        // both answers.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(DrawerActivity.REQUEST_PHONE_PERMISSIONS, asked.requestCode);
        assertEquals(Arrays.asList(phone), Arrays.asList(asked.requestedPermissions));
        int denied = PackageManager.PERMISSION_DENIED;
        // The answer goes straight to the callback with both permissions denied, as the system
        // would deliver it after the user's choice.
        screen.onRequestPermissionsResult(asked.requestCode, phone, new int[]{denied, denied});
        waitUntil(() -> true);
        assertNull(alert());

        // the user allows: the call dialog, whose Yes dials the number
        button.performClick();
        // Granting on the application's shadow makes later permission checks pass, which the
        // callback's array alone would not do; the zeros in that array are PERMISSION_GRANTED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(phone);
        screen.onRequestPermissionsResult(asked.requestCode, phone, new int[]{0, 0});
        waitUntil(() -> alert() != null);
        AlertDialog dialog = alert();
        assertEquals(screen.getString(R.string.call_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Yes must start an ACTION_CALL intent whose data is the tel: URI of the same number the
        // button shows.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + screen.getString(R.string.call_number), call.getDataString());
    }
}
