/*
 * Base screen for activities reached from the navigation drawer. A subclass passes its layout,
 * which must contain the drawer and the cabinet, card and divider views, since they are used
 * without null checks. The drawer toggle, the fragment back stack and the action bar stay in step:
 * with an empty back stack the home button toggles the drawer, otherwise it acts as Back, and each
 * back-stack change closes the drawer and refreshes the title. Drawer buttons replace the current
 * screen with another one. Once both phone permissions are granted, the phone button asks for
 * confirmation and then calls the number in call_number.
 */
package ru.zaldevel.screens;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.briletec.dialogs.AlertFragment;
import com.briletec.utils.UiHelper;

import ru.zaldevel.R;
import ru.zaldevel.model.Settings;

public abstract class DrawerActivity extends AppCompatActivity {
    /**
     * Public request code for the phone permissions; subclasses that override
     * onRequestPermissionsResult must call super so this branch still runs.
     */
    public static final int REQUEST_PHONE_PERMISSIONS = 1;

    private static final String TAG = "tag";

    private final int layoutResId;

    private DrawerLayout drawerLayout = null;
    private View drawer = null;
    private ActionBarDrawerToggle toggle = null;
    /**
     * Title shown while the drawer is closed: the top back-stack entry's breadcrumb in single-pane
     * mode, otherwise the activity title.
     */
    private CharSequence title = null;
    /**
     * Title shown while the drawer is open.
     */
    private String drawerTitle = null;

    private Button btnCabinet = null;
    private View btnCard = null;
    private View vDividerCard = null;

    public DrawerActivity(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(layoutResId);

        // backStackListener is a field initialised at construction, so it is already set here even
        // though it is declared below; onDestroy removes it.
        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);

        drawerTitle = getString(R.string.app_name);

        drawerLayout = findViewById(R.id.drawer_layout);
        drawer = findViewById(R.id.drawer);

        // Must come after drawerLayout is found, because the toggle's constructor reads that
        // field.
        toggle = new DrawerToggle();
        drawerLayout.setDrawerListener(toggle);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setIcon(R.drawable.helix_logo);
        }

        btnCabinet = findViewById(R.id.btn_cabinet);
        btnCard = findViewById(R.id.btn_card);
        vDividerCard = findViewById(R.id.v_divider_card);

        // The call dialog restored after recreation gets this instance's listeners, so its buttons
        // act on the current activity.
        if (savedInstanceState != null) {
            AlertFragment fragment = (AlertFragment) UiHelper.findDialog(this, TAG);
            if (fragment != null)
                fragment.setPositiveListener(positiveListener).setNegativeListener(negativeListener);
        }

        // A non-empty user id counts as logged in.
        setUserMenu(!TextUtils.isEmpty(Settings.getInstance().getUserId()));

        // Sets the indicator to match a back stack that may have been restored.
        updateHomeButton();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Aligns the indicator with the drawer state once the layout has restored it.
        toggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        toggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // With the indicator off, meaning the back stack is non-empty, home pops like Back;
            // otherwise it toggles the drawer.
            if (!getDrawerToggle().isDrawerIndicatorEnabled())
                onBackPressed();
            else
                toggle.onOptionsItemSelected(item);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides every menu item while the drawer is open. drawerStateChanged invalidates the menu,
        // so this reruns on each open and close.
        if (drawerLayout != null && drawer != null) {
            boolean drawerOpen = drawerLayout.isDrawerOpen(drawer);
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(!drawerOpen);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Recomputes the title from the back stack and drawer state on each resume.
        updateTitle();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_PHONE_PERMISSIONS) {
            // Re-reads both permissions instead of using grantResults; if either is refused,
            // nothing happens.
            if (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) &&
                    PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)) {
                phoneClickHandle();
            }
        }
    }

    private boolean hasBackStack() {
        return getSupportFragmentManager().getBackStackEntryCount() > 0;
    }

    private void updateHomeButton() {
        // Example: one back-stack entry turns the indicator off, so home acts as Back.
        getDrawerToggle().setDrawerIndicatorEnabled(!hasBackStack());
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return toggle;
    }

    public void onBtnDrawerClick(View v) {
        drawerLayout.closeDrawers();

        // Each button closes the drawer first; tapping the current screen's own entry only closes
        // it.
        switch (v.getId()) {
            case R.id.btn_catalog:
                showActivity(CatalogActivity.class);
                break;
            case R.id.btn_card:
                showActivity(CardActivity.class);
                break;
            case R.id.btn_kb:
                showActivity(KbActivity.class);
                break;
            case R.id.btn_addresses:
                showActivity(AddressesActivity.class);
                break;
            case R.id.btn_settings:
                showActivity(SettingsActivity.class);
                break;
            case R.id.btn_cabinet:
                // Without a stored user id, the cabinet entry leads to the login screen.
                Class<?> cls = TextUtils.isEmpty(Settings.getInstance().getUserId()) ?
                        LoginActivity.class :
                        CabinetActivity.class;
                showActivity(cls);
                break;
        }
    }

    public void onBtnPhoneClick(View v) {
        if (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) &&
                PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)) {
            phoneClickHandle();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE}, REQUEST_PHONE_PERMISSIONS);
        }
    }

    private void phoneClickHandle() {
        try {
            TelephonyManager tMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // The call dialog is offered only when a SIM serial number can be read; otherwise
            // nothing is shown.
            if (tMgr != null && !TextUtils.isEmpty(tMgr.getSimSerialNumber())) {
                AlertFragment.create().setMessage(R.string.call_message)
                        .setPositiveText(R.string.confirm_yes).setPositiveListener(positiveListener)
                        .setNegativeText(R.string.confirm_no).setNegativeListener(negativeListener)
                        .setTag(TAG).show(this);
            }
        } catch (SecurityException exc) {
            // A refused read is logged and the click is ignored.
            exc.printStackTrace();
        }
    }

    /**
     * Shows the card entry and its divider only to a logged-in user, and switches the cabinet
     * label between the login and cabinet texts.
     */
    public void setUserMenu(boolean isAuthorized) {
        btnCabinet.setText(isAuthorized ? R.string.tab_cabinet_lower : R.string.tab_login_lower);
        btnCard.setVisibility(isAuthorized ? View.VISIBLE : View.GONE);
        vDividerCard.setVisibility(isAuthorized ? View.VISIBLE : View.GONE);
    }

    private void showActivity(Class<?> activityClass) {
        // Starts the target and finishes this screen, so drawer screens replace each other rather
        // than stacking; choosing the current class does nothing.
        if (!getClass().equals(activityClass)) {
            UiHelper.showActivity(this, activityClass);
            finish();
        }
    }

    private FragmentManager.OnBackStackChangedListener backStackListener = () -> {
        updateHomeButton();

        // Any push or pop closes the drawer, and the title is recomputed.
        drawerLayout.closeDrawers();
        updateTitle();
    };

    private void updateTitle() {
        FragmentManager fm = getSupportFragmentManager();
        final int backStackCount = fm.getBackStackEntryCount();
        // In two-pane mode the activity title is kept even when the back stack is non-empty.
        if (findViewById(R.id.dual_pane) == null && backStackCount > 0)
            title = fm.getBackStackEntryAt(backStackCount - 1).getBreadCrumbTitle();
        else
            title = getTitle();
        if (getSupportActionBar() == null)
            return;

        if (!drawerLayout.isDrawerOpen(drawer))
            getSupportActionBar().setTitle(title);
        else
            getSupportActionBar().setTitle(drawerTitle);
    }

    private DialogInterface.OnClickListener positiveListener = (dialog, which) -> {
        Intent intent = new Intent(Intent.ACTION_CALL);
        // ACTION_CALL dials at once without going through the dialer, which is why CALL_PHONE is
        // required.
        intent.setData(Uri.parse("tel:" + getString(R.string.call_number)));
        startActivity(intent);
    };
    private DialogInterface.OnClickListener negativeListener = (dialog, which) -> dialog.dismiss();

    private class DrawerToggle extends ActionBarDrawerToggle {

        DrawerToggle() {
            // A null toolbar makes the toggle drive the activity's own action bar.
            super(DrawerActivity.this, drawerLayout, null, R.string.drawer_open, R.string.drawer_close);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            drawerStateChanged();
            UiHelper.hideKeyboard(DrawerActivity.this);
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);
            drawerStateChanged();
        }
    }

    /**
     * Runs on every drawer open and close; overrides must call super so the title and menu still
     * refresh.
     */
    @CallSuper
    protected void drawerStateChanged() {
        updateTitle();
        supportInvalidateOptionsMenu();
    }
}
