// Stand-in for Yandex MapKit (not served by any registry): plain and draws nothing; only what
// AddressesActivity and AddrMapFragment call, plus readers for tests.
package com.yandex.runtime.image;

import android.content.Context;

public class ImageProvider {

    private final int resourceId;

    private ImageProvider(int resourceId) {
        this.resourceId = resourceId;
    }

    public static ImageProvider fromResource(Context context, int resourceId) {
        return new ImageProvider(resourceId);
    }

    /**
     * Stand-in only: the drawable this image was made from.
     */
    public int getResourceId() {
        return resourceId;
    }
}
