/*
 * Shows an address screen as two fragments declared in the layout, a list and a map, with two tab
 * buttons that show one and hide the other. A back-stack listener hides the map while any
 * back-stack entry exists. The list fragment can request the map through a callback. The map view
 * and MapKit are started and stopped along with this activity's onStart and onStop.
 */
package ru.zaldevel.screens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.briletec.controls.AutoResizeTextView;
import com.briletec.utils.UiHelper;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.mapview.MapView;

import ru.zaldevel.R;
import ru.zaldevel.fragments.AddrListFragment;
import ru.zaldevel.fragments.AddrMapFragment;

public class AddressesActivity extends DrawerActivity {
    /**
     * Index 0 is the list tab and index 1 the map tab; setActiveTab relies on this order.
     */
    private AutoResizeTextView[] tabButtons = new AutoResizeTextView[2];
    private AddrMapFragment mapFragment = null;
    private AddrListFragment listFragment = null;

    public AddressesActivity() {
        super(R.layout.activity_addresses);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.tab_addr_title);

        // Registered here and removed in onDestroy, so it fires only while this activity exists.
        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
        mapFragment = (AddrMapFragment) getSupportFragmentManager().findFragmentById(R.id.fr_addr_map);
        listFragment = (AddrListFragment) getSupportFragmentManager().findFragmentById(R.id.fr_addr_list);

        tabButtons[0] = findViewById(R.id.btn_list);
        tabButtons[1] = findViewById(R.id.btn_map);
        // Tabs are switched only when the layout has both buttons; otherwise neither fragment is
        // hidden here.
        if (tabButtons[0] != null && tabButtons[1] != null)
            setActiveTab(0);

        listFragment.setOnShowMapListener(showMapListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }

    /**
     * Passes true while any back-stack entry exists and false once the stack is empty.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener = () -> {
        mapFragment.hideMap(getSupportFragmentManager().getBackStackEntryCount() > 0);
    };

    /**
     * With a map tab button the map tab is selected; without one the back stack is cleared, which
     * also makes backStackListener pass false to hideMap.
     */
    private AddrListFragment.OnShowMapListener showMapListener = () -> {
        if (tabButtons[1] != null) {
            setActiveTab(1);
        } else {
            UiHelper.clearBackStack(getSupportFragmentManager());
        }
    };

    public void onTabClick(View view) {
        switch (view.getId()) {
            case R.id.btn_list:
                // Clears the map's chosen mark before showing the list.
                mapFragment.resetChosenMarkName();
                setActiveTab(0);
                break;
            case R.id.btn_map:
                setActiveTab(1);
                break;
        }
    }

    /**
     * Marks only the chosen button as selected, then hides the other fragment and shows the chosen
     * one in a single transaction.
     */
    private void setActiveTab(int index) {
        for (int i = 0; i < tabButtons.length; i++)
            tabButtons[i].setSelected(i == index);

        FragmentManager fm = getSupportFragmentManager();
        Fragment shown = fm.findFragmentById(index == 0 ? R.id.fr_addr_list : R.id.fr_addr_map);
        Fragment hidden = fm.findFragmentById(index == 0 ? R.id.fr_addr_map : R.id.fr_addr_list);
        FragmentTransaction ft = fm.beginTransaction();

        ft.hide(hidden);
        ft.show(shown);
        // commitAllowingStateLoss does not throw if the activity's state has already been saved.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onStop() {
        // On stop the map view goes first, then MapKit, and super runs last; onStart runs the same
        // steps in reverse order.
        MapView mapView = mapFragment.getMapView();
        if (mapView != null) mapView.onStop();

        MapKitFactory.getInstance().onStop();
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();

        MapView mapView = mapFragment.getMapView();
        if (mapView != null) mapView.onStart();

        MapKitFactory.getInstance().onStart();
    }
}
