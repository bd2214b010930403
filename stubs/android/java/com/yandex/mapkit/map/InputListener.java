// Stand-in for Yandex MapKit (not served by any registry): plain and draws nothing; only what
// AddressesActivity and AddrMapFragment call, plus readers for tests.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

public interface InputListener {

    void onMapTap(Map map, Point point);

    void onMapLongTap(Map map, Point point);
}
