/*
 * Drives the address list screen: a region row, a metro row and a list of centers, kept in step
 * with a sibling map fragment. Choosing a region saves it in Settings, loads that region's centers
 * through AddrService and, once per region, its metro stations, which are cached in metroStations.
 * Choosing a station filters the adapter and pushes the filtered items to the map. The full center
 * list, centersAll, is fetched only when the nearest button or a lookup by name first needs it.
 * Server replies arrive in HelixCallListener objects registered in onActivityCreated, and the
 * loaded lists survive recreation through the saved-state bundle.
 */
package ru.zaldevel.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briletec.controls.LinearListView;
import com.briletec.server.data.JsResult;
import com.briletec.server.listeners.OnCallListener;
import com.briletec.utils.UiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.zaldevel.R;
import ru.zaldevel.model.Center;
import ru.zaldevel.model.CentersArray;
import ru.zaldevel.model.Settings;
import ru.zaldevel.model.StringArray;
import ru.zaldevel.screens.SelectItemActivity;
import ru.zaldevel.screens.adapters.CentersAdapter;
import ru.zaldevel.server.AddrService;
import ru.zaldevel.server.HelixCallListener;

public class AddrListFragment extends Fragment {

    /**
     * Request codes passed to SelectItemActivity and matched again in onActivityResult.
     */
    private static final int REQ_SELECT_REGION = 1;
    private static final int REQ_SELECT_METRO = 2;

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onActivityCreated.
     */
    private static final String KEY_CURRENT_POSITION = "currentPosition";
    private static final String KEY_REGIONS = "regions";
    private static final String KEY_METRO_STATIONS = "metroStations";
    private static final String KEY_METRO = "metro";
    private static final String KEY_CENTERS = "centers";
    private static final String KEY_CENTERS_ALL = "centersAll";

    private RelativeLayout rlRegion = null;
    private TextView tvRegion = null;
    private RelativeLayout rlMetro = null;
    private TextView tvMetro = null;
    private RelativeLayout rlNearest = null;
    private LinearListView lvCenters = null;

    /**
     * City names from the server; while null or empty they are fetched on the next region click.
     */
    private ArrayList<String> regions = null;
    /**
     * Metro stations cached per region name. An empty list marks a region whose load failed with a
     * non-connection error, which hides the metro row and stops a reload.
     */
    private HashMap<String, ArrayList<String>> metroStations = new HashMap<String, ArrayList<String>>();
    /**
     * Centers waiting to be put into a new adapter, set by a region load or by restored state and
     * cleared again by fillCenters.
     */
    private CentersArray centers = null;
    /**
     * Every center regardless of region, fetched lazily for the nearest view and for lookups by
     * name.
     */
    private ArrayList<Center> centersAll = null;

    private CentersAdapter adapter = null;
    private AddrMapFragment mapFragment = null;

    private boolean dualPane = false;
    /**
     * Index of the center last opened: from showCenter(String) it indexes centersAll, from a list
     * click it indexes the adapter.
     */
    private int currentPosition = AdapterView.INVALID_POSITION;
    /**
     * Selected station, or null when the list is unfiltered.
     */
    private String currentMetro = null;
    /**
     * Name that showCenter() searches for once centersAll is available.
     */
    private String centerNameToShow = null;
    private OnShowMapListener onShowMapListener = null;

    private View.OnClickListener regionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // City names are fetched only the first time; later clicks open the picker at once.
            if (regions == null || regions.size() == 0)
                AddrService.getCities(regionLoadListener);
            else
                selectRegion();
        }
    };

    private HelixCallListener regionLoadListener = new HelixCallListener() {

        @Override
        public void onSuccess(JsResult jsResult) {
            super.onSuccess(jsResult);

            regions = jsResult.getData(StringArray.class);

            // An empty or missing reply opens no picker.
            if (regions != null && regions.size() != 0)
                selectRegion();
        }
    };

    private View.OnClickListener metroClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The cached stations of the shown region are handed to the picker together with the
            // current station.
            String region = getRegion();
            String metro = tvMetro.getText().toString();

            SelectItemActivity.show(AddrListFragment.this, SelectItemActivity.MODE_METRO,
                    metroStations.get(region), metro, REQ_SELECT_METRO);
        }
    };

    private HelixCallListener metroLoadListener = new HelixCallListener() {

        @Override
        public void onSuccess(JsResult jsResult) {
            super.onSuccess(jsResult);

            // Заполняем станции метро
            ArrayList<String> stations = jsResult.getData(StringArray.class);

            // The metro_station placeholder goes first so the user can pick it to clear the
            // filter, and onActivityResult turns it back into null. An empty list gets no
            // placeholder and stays empty, which hides the metro row.
            if (stations.size() > 0)
                stations.add(0, getResources().getString(R.string.metro_station));

            // The key is the region that the request asked for: the region shown may have changed
            // while it was pending.
            metroStations.put(requestedRegion(this), stations);

            // Re-applies the kept station now that the row's visibility can be worked out for the
            // region.
            setMetro(currentMetro);
        }

        @Override
        protected void processError(JsResult jsResult) {

            // Other errors cache an empty list, so the row is hidden and the region is not asked
            // again. A connection error caches nothing and is passed to super, so the next
            // setRegion for that region requests it again.
            if (!"ConnectionError".equals(jsResult.getStatus()))
                metroStations.put(requestedRegion(this), new ArrayList<String>());
            else
                super.processError(jsResult);

            setMetro(currentMetro);
        }
    };

    private View.OnClickListener nearestClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // All centers are fetched once; afterwards the cached list is shown straight away.
            if (centersAll == null)
                AddrService.getCenters(allCentersLoadListener);
            else
                showNearest();
        }
    };

    private LinearListView.OnItemClickListener centerClickListener = new LinearListView.OnItemClickListener() {
        @Override
        public void onItemClick(Object item, int position) {
            showCenter(position);
        }
    };

    /**
     * Both this listener and allCentersShowListener fill centersAll; this one follows with the
     * nearest view, the other with the lookup by name.
     */
    private HelixCallListener allCentersLoadListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult jsResult) {
            super.onSuccess(jsResult);

            centersAll = jsResult.getData(CentersArray.class);

            showNearest();
        }
    };

    private HelixCallListener allCentersShowListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult jsResult) {
            super.onSuccess(jsResult);

            centersAll = jsResult.getData(CentersArray.class);

            showCenter();
        }
    };

    private HelixCallListener centerLoadListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult jsResult) {
            super.onSuccess(jsResult);
            // The centers of a region that is no longer shown are dropped.
            if (!requestedRegion(this).equals(getRegion()))
                return;

            centers = jsResult.getData(CentersArray.class);
            // Centers without coordinates are removed before they reach the adapter and the map.
            centers.removeCentersWithoutCoordinates();

            fillCenters();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View resultView = inflater.inflate(R.layout.fragment_addr_list, container, false);

        rlRegion = resultView.findViewById(R.id.rl_region);
        tvRegion = resultView.findViewById(R.id.tv_region);
        rlMetro = resultView.findViewById(R.id.rl_metro);
        tvMetro = resultView.findViewById(R.id.tv_metro);
        rlNearest = resultView.findViewById(R.id.rl_nearest);
        lvCenters = resultView.findViewById(R.id.lv_centers);

        rlRegion.setOnClickListener(regionClickListener);
        rlMetro.setOnClickListener(metroClickListener);
        rlNearest.setOnClickListener(nearestClickListener);
        lvCenters.setOnItemClickListener(centerClickListener);

        return resultView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The listeners are registered with the fragment before any request below can be sent
        // through them.
        regionLoadListener.register(this);
        metroLoadListener.register(this);
        allCentersLoadListener.register(this);
        allCentersShowListener.register(this);
        centerLoadListener.register(this);

        // The map fragment is dereferenced without a null check here and in every map update
        // below, so the layout has to contain it.
        mapFragment = (AddrMapFragment) getFragmentManager().findFragmentById(R.id.fr_addr_map);

        if (savedInstanceState != null) {

            // Restored lists let the calls below reuse them instead of asking the server: restored
            // centers are shown by loadCenters, cached stations are applied by setRegion.
            currentPosition = savedInstanceState.getInt(KEY_CURRENT_POSITION, 0);
            regions = savedInstanceState.getStringArrayList(KEY_REGIONS);
            //noinspection unchecked
            metroStations = (HashMap<String, ArrayList<String>>) savedInstanceState.getSerializable(KEY_METRO_STATIONS);
            currentMetro = savedInstanceState.getString(KEY_METRO);
            centers = (CentersArray) savedInstanceState.getSerializable(KEY_CENTERS);
            centersAll = (ArrayList<Center>) savedInstanceState.getSerializable(KEY_CENTERS_ALL);
        }

        // Заполняем выбранный регион
        String region = Settings.getInstance().getRegion();
        // Without a saved region, loadCenters shows restored centers if any and requests from the
        // server only if the region row already holds a region.
        if (TextUtils.isEmpty(region))
            loadCenters();
        else
            setRegion(region, false);

        // Обработчик событий карты
        mapFragment.setOnMarkerTitleClickListener(new AddrMapFragment.OnMarkerTitleClickListener() {
            @Override
            public void onTitleClick(String title) {
                showCenter(title);
            }
        });
        
        // Two-pane mode is detected by a dual_pane view in the activity layout and is passed on to
        // AddrItemFragment.
        dualPane = getActivity().findViewById(R.id.dual_pane) != null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Сбрасываем позицию, если стек фрагментов пуст
        if (getFragmentManager().getBackStackEntryCount() == 0)
            currentPosition = AdapterView.INVALID_POSITION;

        outState.putInt(KEY_CURRENT_POSITION, currentPosition);
        outState.putStringArrayList(KEY_REGIONS, regions);
        outState.putSerializable(KEY_METRO_STATIONS, metroStations);
        outState.putString(KEY_METRO, currentMetro);
        outState.putSerializable(KEY_CENTERS_ALL, centersAll);

        // Сохранаяем отобранные клиники
        if (adapter != null)
            outState.putSerializable(KEY_CENTERS, adapter.getAllItems());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled pickers and empty choices leave the screen as it was.
        if (resultCode != Activity.RESULT_OK)
            return;

        String selectedItem = data.getStringExtra("selectedItem");

        if (TextUtils.isEmpty(selectedItem))
            return;

        UiHelper.popBackStack(getFragmentManager());

        // Обрабатываем результат
        switch (requestCode) {
            case REQ_SELECT_REGION:
                // A new region drops the old station.
                setRegion(selectedItem, true);
                break;
            case REQ_SELECT_METRO:
                // Picking the placeholder row, whose text is R.string.metro_station, clears the
                // filter.
                setMetro(selectedItem.equals(getResources().getString(R.string.metro_station)) ? null : selectedItem);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Проверяем был ли изменен регион
        String settingRegion = Settings.getInstance().getRegion();
        String currentRegion = getRegion();

        // Nothing to compare while either side has no region, e.g. before the first choice.
        if (TextUtils.isEmpty(settingRegion) || TextUtils.isEmpty(currentRegion))
            return;

        // A region changed in Settings while the fragment was away is applied here, dropping the
        // station.
        if (!currentRegion.equals(settingRegion))
            setRegion(settingRegion, true);
    }

    @SuppressWarnings("UnusedDeclaration")
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // When the list becomes visible again the map is set back to the adapter's current,
        // possibly filtered, items.
        if (!hidden && adapter != null)
            mapFragment.setPosition(adapter.getItems());
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setOnShowMapListener(OnShowMapListener onShowMapListener) {
        this.onShowMapListener = onShowMapListener;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void showCenter(String centerName) {
        // The name is kept in a field because the search may have to wait for
        // allCentersShowListener.
        centerNameToShow = centerName;

        if (centersAll == null)
            AddrService.getCenters(allCentersShowListener);
        else
            showCenter();
    }

    private void selectRegion() {
        SelectItemActivity.show(AddrListFragment.this, SelectItemActivity.MODE_REGION,
                regions, getRegion(), REQ_SELECT_REGION);
    }

    /**
     * The region that the call, whose result the listener is handling, asked for.
     */
    private static String requestedRegion(OnCallListener listener) {
        // The cast assumes the request parameters form a Map with the region under the "city" key.
        return (String) ((Map<?, ?>) listener.getRequest().getParams()).get("city");
    }

    private String getRegion() {

        String region = tvRegion.getText().toString();

        // The placeholder text of R.string.city means no region is chosen, reported as null.
        return region.equals(getResources().getString(R.string.city)) ? null : region;
    }

    private void setRegion(String region, boolean resetMetro) {

        // Сохраняем регион в настройках
        Settings.getInstance().setRegion(region);
        // Settings and tvRegion are updated together, so onResume finds them equal and does not
        // reload.
        Settings.getInstance().save();

        // Сбрасываем выбранную станцию метро
        if (resetMetro)
            currentMetro = null;

        // Показываем выбранный регион на экране
        tvRegion.setText(region);
        tvRegion.setTextColor(getResources().getColor(R.color.dark_text));

        // Перезагружаем данные
        loadCenters();

        // Загружаем станции метро
        if (!metroStations.containsKey(region))
            AddrService.getMetroStations(region, metroLoadListener);
        else
            setMetro(currentMetro);
    }

    private void setMetro(String metro) {

        currentMetro = metro;

        // Отображаем станцию метро
        String region = getRegion();
        // The row shows only for a cached, non-empty list; a region cached as empty after an error
        // gives hasMetro false and the row GONE.
        boolean hasMetro = metroStations.containsKey(region) && metroStations.get(region).size() > 0;
        boolean isMetroStationSelected = !TextUtils.isEmpty(metro);

        if (isMetroStationSelected)
            tvMetro.setText(metro);
        else
            tvMetro.setText(R.string.metro_station);

        tvMetro.setTextColor(getResources().getColor(isMetroStationSelected ? R.color.dark_text : R.color.grey_text));
        rlMetro.setVisibility(hasMetro ? View.VISIBLE : View.GONE);

        // Before the first list is built there is nothing to filter; the station stays in
        // currentMetro.
        if (adapter == null)
            return;

        // Устанавливаем фильтр
        adapter.getFilter().filter(currentMetro, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                lvCenters.updateData();
                mapFragment.setPosition(adapter.getItems());
            }
        });
    }

    private void loadCenters () {

        String region = getRegion();

        // Pending centers are shown without a request; otherwise the region's centers are
        // requested once a region is set.
        if (centers != null)
            fillCenters();
        else if (!TextUtils.isEmpty(region))
            AddrService.getCenters(region, centerLoadListener);
    }

    private void fillCenters() {

        // Отображаем список клиник
        adapter = new CentersAdapter(getActivity(), centers);
        lvCenters.setAdapter(adapter);

        // Отображаем списов на карте
        mapFragment.setPosition(centers);

        // Clearing centers makes the next loadCenters ask the server instead of showing this list
        // again.
        centers = null;
    }

    private void showCenter() {

        // Opens the first center whose name equals centerNameToShow; with no match nothing is
        // opened. currentPosition then holds the index in centersAll.
        for (int i = 0; i < centersAll.size(); i++) {

            if (centersAll.get(i).getName().equals(centerNameToShow)) {

                Center center = centersAll.get(i);
                currentPosition = i;

                AddrItemFragment.newInstance(AddrListFragment.this, dualPane, center);

                return;
            }
        }
    }

    private void showCenter(int position) {

        // position indexes the adapter's current items, and the center gets the shown region as
        // its city before AddrItemFragment receives it.
        Center center = adapter.getItem(position);
        center.setCity(getRegion());
        currentPosition = position;

        AddrItemFragment.newInstance(AddrListFragment.this, dualPane, center);
    }

    private void showNearest() {

        // All centers, not only those of the region, are given to the map.
        mapFragment.setMarkers(centersAll, true);

        // The host is told only if it set a listener through setOnShowMapListener.
        if (onShowMapListener != null)
            onShowMapListener.onShow();
    }

    @SuppressWarnings("UnusedDeclaration")
    public interface OnShowMapListener {
        void onShow();
    }
}
