/*
 * Shows the analysis catalog inside the drawer screen, with a search box and a basket panel, and
 * makes sure a region ends up stored in Settings. On creation it asks for location permission. If
 * no region is stored and no region dialog is open, it guesses the region from the last known
 * location through the nearest-cities call and asks the user to confirm it. Confirming saves that
 * region; declining fetches the city list and opens a picker, whose choice comes back through
 * onActivityResult and is saved. Submitting a search clears the fragment back stack and opens a
 * fresh analyses list for the query.
 */
package ru.zaldevel.screens;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;

import com.briletec.dialogs.AlertFragment;
import com.briletec.server.data.JsResult;
import com.briletec.utils.UiHelper;

import java.util.ArrayList;
import java.util.List;

import ru.zaldevel.R;
import ru.zaldevel.fragments.CatalogAnalysesFragment;
import ru.zaldevel.fragments.CatalogBasketFragment;
import ru.zaldevel.model.Settings;
import ru.zaldevel.model.StringArray;
import ru.zaldevel.server.AddrService;
import ru.zaldevel.server.HelixCallListener;
import ru.zaldevel.utils.HelixUtils;

public class CatalogActivity extends DrawerActivity {
    /**
     * Bundle key for the region named in the confirm dialog, so a recreated activity shows and
     * saves the same value.
     */
    private static final String KEY_REGION = "region";

    /**
     * Request code for the location permissions, distinct from the drawer's phone permission code,
     * so the two results are told apart in onRequestPermissionsResult.
     */
    private static final int LOCATION_REQUEST = 101;
    private static final int REQ_SELECT_REGION = 1;
    private static final String TAG_REGION = "region";

    /**
     * Opens the region picker when the city list arrives. An empty or missing list leaves the
     * region unset, so the check runs again on the next creation.
     */
    private HelixCallListener getCitiesListener = new HelixCallListener(true) {
        @Override
        public void onSuccess(JsResult jsResult) {
            super.onSuccess(jsResult);
            StringArray data = jsResult.getData(StringArray.class);
            if (data != null && !data.isEmpty()) {
                SelectItemActivity.show(getActivity(), SelectItemActivity.MODE_REGION, data, null, false, REQ_SELECT_REGION);
            }
        }
    };
    private HelixCallListener getNearestCitiesListener = new HelixCallListener(true) {
        @Override
        public void onSuccess(JsResult jsResult) {
            super.onSuccess(jsResult);
            // The returned nearest city replaces the default region before the dialog is built, so
            // the dialog names it.
            region = jsResult.getData(String.class);
            confirmRegion();
        }

        @Override
        protected void processError(JsResult jsResult) {
            confirmRegion();
        }
    };
    /**
     * Confirming stores the field, which holds the default, the restored value or the nearest
     * city.
     */
    private DialogInterface.OnClickListener positiveListener = (dialog, which) -> {
        Settings.getInstance().setRegion(this.region);
        Settings.getInstance().save();
    };
    /**
     * Declining asks for the full city list; getCitiesListener then opens the picker.
     */
    private DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            AddrService.getCities(getCitiesListener);
            dialog.dismiss();
        }
    };
    private SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            UiHelper.hideKeyboard(CatalogActivity.this);

            // Resubmitting the same text does nothing. The first query always passes because
            // prevQuery starts as null, and returning true tells SearchView the submit is handled,
            // so it launches no default search.
            if (TextUtils.equals(prevQuery, query))
                return true;

            prevQuery = query;

            FragmentManager fm = getSupportFragmentManager();
            // The presence of the dual_pane view decides the pane mode passed to the new fragment;
            // the drawer's title logic checks the same view.
            final boolean isDualPane = findViewById(R.id.dual_pane) != null;
            UiHelper.clearBackStack(fm);
            // The helper only schedules the pop: it runs here, so newInstance finds the details
            // container as it is after it.
            fm.executePendingTransactions();
            CatalogAnalysesFragment.newInstance(fm, isDualPane, -1, null, query, false);

            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Typing alone triggers nothing; only submit searches.
            return true;
        }
    };
    private SearchView searchView = null;
    /**
     * Last submitted query, compared on each submit. It is not put in the bundle, so after
     * recreation the same query runs again.
     */
    private String prevQuery = null;
    private String region = null;

    public CatalogActivity() {
        super(R.layout.activity_catalog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both listeners are registered here, before checkLocation can start a server call that
        // reports to them.
        getNearestCitiesListener.register(this);
        getCitiesListener.register(this);

        setTitle(R.string.catalog);

        if (savedInstanceState != null) {
            region = savedInstanceState.getString(KEY_REGION);

            // The restored region dialog gets this instance's listeners, so its buttons act on the
            // current activity.
            AlertFragment fragment = (AlertFragment) UiHelper.findDialog(this, TAG_REGION);
            if (fragment != null)
                fragment.setPositiveListener(positiveListener).setNegativeListener(negativeListener);
        } else {
            // On a fresh start, the default region is the fallback shown when no location is
            // known.
            region = getString(R.string.default_region);
        }

        // Runs on every creation, including recreation; the guards in checkRegion keep a second
        // dialog from appearing.
        checkLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateBasket();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_REGION, region);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // the drawer handles the phone permission request
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Grant state is re-read instead of trusting grantResults. Both permissions must be held
        // before the location is looked up.
        if (requestCode == LOCATION_REQUEST) {
            if (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                    PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                checkRegion();
            } else {
                // Without location access, the default or restored region is saved without asking.
                Settings.getInstance().setRegion(region);
                Settings.getInstance().save();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == REQ_SELECT_REGION) {
            // This local shadows the field: the picked region goes only to Settings, and the field
            // keeps its old value.
            String region = data.getStringExtra("selectedItem");

            if (!TextUtils.isEmpty(region)) {
                Settings.getInstance().setRegion(region);
                Settings.getInstance().save();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);

        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(searchListener);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void drawerStateChanged() {
        super.drawerStateChanged();

        // Collapses an expanded search box whenever the drawer opens or closes.
        if (!searchView.isIconified())
            searchView.setIconified(true);
    }

    /**
     * Runs on every resume, so a login or logout done on another screen shows up on return.
     */
    private void updateBasket() {
        boolean isLogged = !TextUtils.isEmpty(Settings.getInstance().getUserId());

        CatalogBasketFragment basketFragment = (CatalogBasketFragment) getSupportFragmentManager().findFragmentById(R.id.fr_basket);

        if (isLogged) {
            // commitAllowingStateLoss avoids the exception a plain commit throws once state has
            // been saved.
            getSupportFragmentManager().beginTransaction().show(basketFragment).commitAllowingStateLoss();

            // The values are reloaded only when the basket fragment reports they need an update.
            if (CatalogBasketFragment.isUpdateRequired())
                basketFragment.updateValues();
        } else {
            getSupportFragmentManager().beginTransaction().hide(basketFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Requests only the missing permissions. If both are already held it goes straight to
     * checkRegion; otherwise checkRegion waits for onRequestPermissionsResult.
     */
    private void checkLocation() {
        List<String> permissionsToRequest = new ArrayList<>();
        if (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION))
            permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION))
            permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);

        if (permissionsToRequest.size() > 0) {
            String[] permissions = new String[permissionsToRequest.size()];
            permissionsToRequest.toArray(permissions);
            ActivityCompat.requestPermissions(this, permissions, LOCATION_REQUEST);
        } else {
            checkRegion();
        }
    }

    private void checkRegion() {
        // Does nothing when a region is already stored or the region dialog is already showing.
        if (TextUtils.isEmpty(Settings.getInstance().getRegion()) && UiHelper.findDialog(this, TAG_REGION) == null) {
            Location lastPosition = HelixUtils.getLastBestLocation(this);

            if (lastPosition != null) {
                // This call is asynchronous: the dialog is shown from getNearestCitiesListener,
                // not here.
                AddrService.getNearestCities(lastPosition.getLatitude(), lastPosition.getLongitude(), getNearestCitiesListener);
            } else {
                confirmRegion();
            }
        }
    }

    private void confirmRegion() {
        // Tagged TAG_REGION so that checkRegion and onCreate can find this dialog again.
        AlertFragment.create().setMessage(getString(R.string.your_region, region))
                .setPositiveText(getString(R.string.confirm_yes)).setPositiveListener(positiveListener)
                .setNegativeText(getString(R.string.confirm_no)).setNegativeListener(negativeListener)
                .setTag(TAG_REGION).show(this);
    }
}
