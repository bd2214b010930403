// Stand-in for Yandex MapKit (not served by any registry): plain and draws nothing; only what
// AddressesActivity and AddrMapFragment call, plus readers for tests.
package com.yandex.mapkit;

import android.content.Context;

public class MapKitFactory {

    private static final MapKit instance = new MapKit();

    public static void initialize(Context context) {
    }

    public static MapKit getInstance() {
        return instance;
    }
}
