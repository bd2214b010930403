// Stand-in for Yandex MapKit (not served by any registry): plain and draws nothing; only what
// AddressesActivity and AddrMapFragment call, plus readers for tests.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.user_location.UserLocationLayer;

import java.util.ArrayList;
import java.util.List;

public class Map {

    private final MapObjectCollection mapObjects = new MapObjectCollection();
    private final UserLocationLayer userLocationLayer = new UserLocationLayer();
    private final List<InputListener> inputListeners = new ArrayList<>();
    private CameraPosition cameraPosition = null;

    public MapObjectCollection getMapObjects() {
        return mapObjects;
    }

    public UserLocationLayer getUserLocationLayer() {
        return userLocationLayer;
    }

    public void addInputListener(InputListener listener) {
        if (!inputListeners.contains(listener)) {
            inputListeners.add(listener);
        }
    }

    public void move(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    /**
     * Null until the first move.
     */
    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * Stand-in only: a user's tap on the map away from any placemark.
     */
    public void tap(Point point) {
        for (InputListener listener : new ArrayList<>(inputListeners)) {
            listener.onMapTap(this, point);
        }
    }
}
