// Stand-in for Yandex MapKit (not served by any registry): plain and draws nothing; only what
// AddressesActivity and AddrMapFragment call, plus readers for tests.
package com.yandex.mapkit.map;

import java.util.ArrayList;
import java.util.List;

public class MapObject {

    protected final List<MapObjectTapListener> tapListeners = new ArrayList<>();
    private Object userData = null;
    private float zIndex = 0f;

    public void addTapListener(MapObjectTapListener listener) {
        tapListeners.add(listener);
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    public Object getUserData() {
        return userData;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public float getZIndex() {
        return zIndex;
    }
}
