// Stand-in for Yandex MapKit (not served by any registry): plain and draws nothing; only what
// AddressesActivity and AddrMapFragment call, plus readers for tests.
package com.yandex.mapkit;

public class MapKit {

    public void onStart() {
    }

    public void onStop() {
    }
}
