/*
 * Shows service centers as placemarks on a Yandex MapKit map, either a single center passed in
 * through setMarker or the full list loaded from AddrService. The public setMarkers is the main
 * entry: it clears the map and the marks list, adds one placemark per center (plus the user's own
 * mark in nearest mode) and, when needed, sets the ne/sw bounding box. setCamera turns that box
 * into a center point and zoom. Tapping a placemark enlarges it and shows its title under the map;
 * tapping empty map restores every placemark to normal size. If new bounds arrive while the
 * fragment is hidden, the camera move waits in cameraUpdated until onHiddenChanged shows it again.
 */
package ru.zaldevel.fragments;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briletec.dialogs.AlertFragment;
import com.briletec.server.data.JsResult;
import com.briletec.utils.UiHelper;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.InputListener;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;

import ru.zaldevel.R;
import ru.zaldevel.model.Center;
import ru.zaldevel.model.CentersArray;
import ru.zaldevel.server.AddrService;
import ru.zaldevel.server.HelixCallListener;
import ru.zaldevel.utils.HelixUtils;

public class AddrMapFragment extends Fragment {

    private static final String KEY_CENTERS = "centers";
    /**
     * Zoom used when the bounds have no width or height, and the upper limit for any computed
     * zoom.
     */
    private static final float ZOOM_MAX = 16f;

    /**
     * Set false whenever setPosition stores new bounds and true once setCamera has moved the
     * camera, so onHiddenChanged knows a move is still pending.
     */
    private boolean cameraUpdated = false;
    /**
     * True while the map shows only the user's mark and the nearest center instead of all centers.
     */
    private boolean showNearestPosition = false;

    private OnMarkerTitleClickListener listener = null;
    private MapView mapView = null;
    private TextView centerTitle = null;
    private View titleSeparator = null;

    /**
     * Holds the placemarks currently on the overlay, so their styles can be reset without going
     * through the map.
     */
    private ArrayList<PlacemarkMapObject> marks = new ArrayList<>();
    /**
     * Title of the selected center; addMark uses it to keep the selection enlarged after the
     * markers are rebuilt.
     */
    private String chosenMarkName = null;

    private MapObjectCollection overlay = null;
    private Map mapController = null;
    private Location myLoc = null;
    /**
     * Corners of the area the camera must fit; null until setPosition runs, and setCamera does
     * nothing while either is null.
     */
    private Point ne = null;
    private Point sw = null;
    /**
     * Non-null puts the fragment in single-center mode: only this center is drawn and its title is
     * not clickable.
     */
    private Center center = null;
    private CentersArray centers = null;

    /**
     * Receives the center list from AddrService and draws every remaining center without moving
     * the camera.
     */
    private HelixCallListener centerLoadListener = new HelixCallListener() {
        @Override
        public void onSuccess(JsResult jsResult) {
            super.onSuccess(jsResult);

            centers = jsResult.getData(CentersArray.class);
            centers.removeCentersWithoutCoordinates();
            setMarkers(centers, false);
        }
    };
    /**
     * A tap on empty map clears the selection and hides the title bar.
     */
    private InputListener mapListener = new InputListener() {
        @Override
        public void onMapTap(@NonNull Map map, @NonNull Point point) {
            resetMarks();
            chosenMarkName = null;
            titleSeparator.setVisibility(View.GONE);
            centerTitle.setVisibility(View.GONE);
        }

        @Override
        public void onMapLongTap(@NonNull Map map, @NonNull Point point) {
        }
    };
    /**
     * Passes the shown center name on; setOnMarkerTitleClickListener must have been called before
     * a title can be tapped in list mode.
     */
    private View.OnClickListener onCenterDetailsClick = view -> {
        AddrMapFragment.this.listener.onTitleClick(centerTitle.getText().toString());
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MapKit is initialized here because onCreate runs before onCreateView inflates the
        // MapView.
        if (getContext() != null) {
            MapKitFactory.initialize(getContext());
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_addr_map, container, false);

        mapView = view.findViewById(R.id.mv_map);
        titleSeparator = view.findViewById(R.id.v_separator);
        centerTitle = view.findViewById(R.id.tv_center_title);

        // Needs mapView to be set, so it runs only after the layout has been inflated.
        configureMap();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        centerLoadListener.register(this);

        // setMarker must be called before this point for single-center mode to take effect.
        if (center != null) {
            //Режим одного центра
            ArrayList<Center> c = new ArrayList<>();
            c.add(center);
            setMarkers(c, false);
        } else {
            // If the load hadn't finished when state was saved, no centers were saved, and they are
            // loaded again.
            if (savedInstanceState != null && savedInstanceState.getSerializable(KEY_CENTERS) != null) {
                centers = (CentersArray) savedInstanceState.getSerializable(KEY_CENTERS);
                setMarkers(centers, false);
            } else {
                AddrService.getCenters(centerLoadListener);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // centers is still null if the load had not finished, which makes the restore path above
        // load them again.
        outState.putSerializable(KEY_CENTERS, centers);
    }

    private void configureMap() {
        mapController = mapView.getMap();
        overlay = mapController.getMapObjects();
        mapController.getUserLocationLayer().setEnabled(false); //отключаем слой отображения геоданных пользователя
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding the fragment leaves nearest mode and redraws all loaded centers.
        if (hidden && showNearestPosition) {
            showNearestPosition = false;
            setMarkers(centers, false);
        }

        // The zoom depends on the map's pixel size, so with a 0×0 view the pending camera move
        // waits for the first global layout.
        if (!hidden && !cameraUpdated) {
            if (mapView.getWidth() == 0 && mapView.getHeight() == 0) {
                UiHelper.onGlobalLayout(mapView, () -> AddrMapFragment.this.setCamera());
            } else {
                setCamera();
            }
        } else if (hidden) {
            // Forgetting the location makes the next nearest request read a fresh one.
            myLoc = null;
        }
    }

    public MapView getMapView() {
        return mapView;
    }

    public void resetChosenMarkName() {
        resetMarks();
        centerTitle.setVisibility(View.GONE);
        titleSeparator.setVisibility(View.GONE);
        chosenMarkName = null;
    }

    /**
     * Stops or starts the MapView; on showing, it rebinds the map, removes the old placemarks,
     * hides the title and redraws in the current mode.
     */
    public void hideMap(boolean hide) {
        if (hide) {
            mapView.onStop();
        } else {
            mapView.onStart();
            configureMap();
            for (PlacemarkMapObject pmo : marks) {
                mapController.getMapObjects().remove(pmo);
            }
            titleSeparator.setVisibility(View.GONE);
            centerTitle.setVisibility(View.GONE);
            if (center != null) {
                ArrayList<Center> c = new ArrayList<>();
                c.add(center);
                setMarkers(c, false);
            } else {
                setMarkers(centers, showNearestPosition);
            }
        }
    }

    public void setMarker(Center center) {
        this.center = center;
    }

    /**
     * Does nothing before onCreateView has set overlay. With nearestSelected it reads the user's
     * last location; without one it shows an error and falls back to drawing all centers.
     */
    public void setMarkers(ArrayList<Center> centers, boolean nearestSelected) {
        if (overlay == null) {
            return;
        }
        overlay.clear();
        marks.clear();

        if (nearestSelected) {
            if (getContext() == null) {
                return;
            }
            showNearestPosition = true;

            if (getActivity() != null) {
                myLoc = HelixUtils.getLastBestLocation(getActivity());
                if (myLoc == null) {
                    AlertFragment.create().setMessage(R.string.error_location).show(getActivity());
                    setMarkers(centers);
                    return;
                } else {
                    addMeMark();
                }
            }

            // With no centers there is no nearest one, and only the user's mark is shown.
            Center center = getNearestCenter(centers);
            if (center != null) {
                addCenterMark(center);
                setPosition(center);
            }
        } else {
            if (centers != null) {
                setMarkers(centers);
                // Only a single center gets a camera move, centered on it at ZOOM_MAX because its
                // bounds have no size; a longer list keeps the current camera.
                if (centers.size() == 1) {
                    setPosition(centers);
                }
            }
        }

        mapController.addInputListener(mapListener);
    }

    private void setMarkers(@NonNull ArrayList<Center> centers) {
        for (Center center : centers) {
            addCenterMark(center);
        }
    }

    private void addMeMark() {
        if (myLoc == null) {
            return;
        }

        Point myPoint = new Point(myLoc.getLatitude(), myLoc.getLongitude());
        addMark(myPoint, null, R.drawable.map_me);
    }

    private void addCenterMark(Center center) {
        addMark(new Point(center.getLatitude(), center.getLongitude()), center.getName(), R.drawable.map_marker);
    }

    /**
     * Adds one placemark with the given icon and a tap handler that selects it; a null title marks
     * the user's own position.
     */
    private void addMark(Point point, String title, @DrawableRes int drawable) {
        if (getContext() == null) {
            return;
        }

        ImageProvider provider = ImageProvider.fromResource(getContext(), drawable);

        PlacemarkMapObject pmo = overlay.addPlacemark(point, provider);
        // Restores the enlarged style when the selected center is redrawn. The user's mark has a
        // null title, so it never matches here.
        if (chosenMarkName != null && chosenMarkName.equals(title)) {
            IconStyle iconStyle = new IconStyle();
            iconStyle.setScale(1.3f);
            pmo.setZIndex(1f);
            pmo.setIconStyle(iconStyle);
            titleSeparator.setVisibility(View.VISIBLE);
            centerTitle.setVisibility(View.VISIBLE);
        }
        marks.add(pmo);

        // On a tap, every placemark is first shrunk back so that only this one stays enlarged; the
        // title opens details only in list mode.
        pmo.addTapListener((mapObject, tapPoint) -> {
            AddrMapFragment.this.resetMarks();

            if (title == null) {
                centerTitle.setText(R.string.my_location);
                centerTitle.setOnClickListener(null);
            } else {
                chosenMarkName = title;
                centerTitle.setText(title);

                if (center == null) { //Режим списка центров: заголовок открывает подробности
                    centerTitle.setOnClickListener(onCenterDetailsClick);
                } else { //Режим одного центра: заголовок не кликабелен
                    centerTitle.setOnClickListener(null);
                }
            }

            IconStyle iconStyle = new IconStyle();
            iconStyle.setScale(1.3f);
            pmo.setZIndex(1f);
            pmo.setIconStyle(iconStyle);
            titleSeparator.setVisibility(View.VISIBLE);
            centerTitle.setVisibility(View.VISIBLE);
            // Returning true marks the tap as handled by this placemark.
            return true;
        });
    }

    /**
     * Each placemark is reset inside its own try, so one failure still leaves the rest reset.
     */
    private void resetMarks() {
        for (PlacemarkMapObject pmo : marks) {
            try {
                pmo.setIconStyle(new IconStyle());
                pmo.setZIndex(0f);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when there is no known location or the list is empty. distanceBetween writes
     * metres into distance[0], and the strict < keeps the first of equally distant centers.
     */
    public Center getNearestCenter(@NonNull ArrayList<Center> centers) {
        if (myLoc == null) {
            return null;
        }
        float min = Float.MAX_VALUE;
        float[] distance = new float[1];
        Center nearest = null;
        for (Center center : centers) {
            Location.distanceBetween(myLoc.getLatitude(), myLoc.getLongitude(),
                    center.getLatitude(), center.getLongitude(), distance);
            if (distance[0] < min) {
                min = distance[0];
                nearest = center;
            }
        }
        return nearest;
    }

    /**
     * Bounds span the user's location and the center, e.g. user (55.70, 37.50) and center (55.75,
     * 37.62) give sw (55.70, 37.50) and ne (55.75, 37.62).
     */
    public void setPosition(@NonNull Center center) {
        double minLatitude = -1;
        double minLongitude = -1;
        double maxLatitude = -1;
        double maxLongitude = -1;
        if (myLoc != null) {
            maxLatitude = Math.max(myLoc.getLatitude(), center.getLatitude());
            minLatitude = Math.min(myLoc.getLatitude(), center.getLatitude());
            maxLongitude = Math.max(myLoc.getLongitude(), center.getLongitude());
            minLongitude = Math.min(myLoc.getLongitude(), center.getLongitude());
        }

        ne = new Point(maxLatitude, maxLongitude);
        sw = new Point(minLatitude, minLongitude);

        // When the fragment is not visible, the move is left for onHiddenChanged.
        cameraUpdated = false;
        if (isVisible()) {
            setCamera();
        }
    }

    /**
     * Bounds cover every center in the list; a visible fragment in nearest mode first redraws the
     * given centers as a plain list.
     */
    public void setPosition(@NonNull ArrayList<Center> centers) {
        double minLatitude = Double.MAX_VALUE;
        double minLongitude = Double.MAX_VALUE;
        double maxLatitude = -Double.MAX_VALUE;
        double maxLongitude = -Double.MAX_VALUE;
        for (int i = 0; i < centers.size(); i++) {
            double lat = centers.get(i).getLatitude();
            double lng = centers.get(i).getLongitude();
            maxLatitude = Math.max(lat, maxLatitude);
            minLatitude = Math.min(lat, minLatitude);
            maxLongitude = Math.max(lng, maxLongitude);
            minLongitude = Math.min(lng, minLongitude);
        }

        ne = new Point(maxLatitude, maxLongitude);
        sw = new Point(minLatitude, minLongitude);

        cameraUpdated = false;
        if (isVisible()) {
            if (showNearestPosition) {
                showNearestPosition = false;
                setMarkers(centers, false);
            }
            setCamera();
        }
    }

    private void setCamera() {
        if (mapController == null) {
            return;
        }

        if (ne == null || sw == null) {
            return;
        }

        cameraUpdated = true;

        // The camera target is the midpoint of the bounds in degrees.
        Point center = new Point((ne.getLatitude() + sw.getLatitude()) / 2, (ne.getLongitude() + sw.getLongitude()) / 2);
        float zoomLevel;

        // If either side has zero extent, as with one center, the fit formula would divide by
        // zero, so ZOOM_MAX is used instead.
        if (ne.getLatitude() != sw.getLatitude() && ne.getLongitude() != sw.getLongitude()) {
            zoomLevel = getBoundsZoomLevel(ne, sw, mapView.getWidth(), mapView.getHeight());
        } else {
            zoomLevel = ZOOM_MAX;
        }

        CameraPosition cameraPosition = new CameraPosition(center, zoomLevel, 0f, 0f);
        mapController.move(cameraPosition);
    }

    /**
     * Finds the zoom at which the bounds fit the view on each axis and takes the smaller, capped
     * at ZOOM_MAX. For example, a longitude span of 5° on a 1080 px wide map gives fraction 5/360
     * and log2(1080 / 600 / (5/360)) ≈ 7.0.
     */
    public float getBoundsZoomLevel(Point northeast, Point southwest, int mapWidth, int mapHeight) {
        float zoom;
        double latNorth = latRad(northeast.getLatitude());
        double latSouth = latRad(southwest.getLatitude());
        double latFraction = (latNorth - latSouth) / Math.PI;

        double lngDiff = northeast.getLongitude() - southwest.getLongitude();
        // A negative span is wrapped by 360, e.g. -10° becomes 350°.
        double lngFraction = (lngDiff < 0 ? lngDiff + 360 : lngDiff) / 360;

        double latZoom = zoom(mapHeight, 600, latFraction);
        double lngZoom = zoom(mapWidth, 600, lngFraction);

        zoom = (float) Math.min(latZoom, lngZoom);
        zoom = Math.min(zoom, ZOOM_MAX);

        return zoom;
    }

    /**
     * Projects a latitude to Mercator form, ln((1+sin)/(1-sin))/2, clamped to ±π and then halved;
     * for example, 0° maps to 0.
     */
    private double latRad(double lat) {
        double sin = Math.sin(lat * Math.PI / 180);
        double radX2 = Math.log((1 + sin) / (1 - sin)) / 2;
        return Math.max(Math.min(radX2, Math.PI), -Math.PI) / 2;
    }

    /**
     * Dividing by ln 2 turns the natural log into log2, the number of zoom doublings needed to fit
     * fraction into mapPx.
     */
    private double zoom(double mapPx, double worldPx, double fraction) {
        double LN2 = .693147180559945309417;
        return (Math.log(mapPx / worldPx / fraction) / LN2);
    }

    public void setOnMarkerTitleClickListener(OnMarkerTitleClickListener listener) {
        this.listener = listener;
    }

    public interface OnMarkerTitleClickListener {
        void onTitleClick(String title);
    }
}
