// Stand-in for Yandex MapKit (not served by any registry): plain and draws nothing; only what
// AddressesActivity and AddrMapFragment call, plus readers for tests.
package com.yandex.mapkit.map;

public class IconStyle {

    private Float scale = null;

    public IconStyle setScale(Float scale) {
        this.scale = scale;
        return this;
    }

    public Float getScale() {
        return scale;
    }
}
