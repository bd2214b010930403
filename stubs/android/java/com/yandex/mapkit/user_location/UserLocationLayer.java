// Stand-in for Yandex MapKit (not served by any registry): plain and draws nothing; only what
// AddressesActivity and AddrMapFragment call, plus readers for tests.
package com.yandex.mapkit.user_location;

public class UserLocationLayer {

    public void setEnabled(boolean enabled) {
    }
}
