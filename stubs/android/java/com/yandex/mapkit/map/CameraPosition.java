// Stand-in for Yandex MapKit (not served by any registry): plain and draws nothing; only what
// AddressesActivity and AddrMapFragment call, plus readers for tests.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

public class CameraPosition {

    private final Point target;
    private final float zoom;

    public CameraPosition(Point target, float zoom, float azimuth, float tilt) {
        this.target = target;
        this.zoom = zoom;
    }

    public Point getTarget() {
        return target;
    }

    public float getZoom() {
        return zoom;
    }
}
