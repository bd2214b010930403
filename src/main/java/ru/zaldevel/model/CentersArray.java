/*
 * List of centers that can drop entries whose latitude and longitude are both exactly 0.0.
 */
package ru.zaldevel.model;

import java.util.ArrayList;
import java.util.Iterator;

public class CentersArray extends ArrayList<Center> {

    private static final long serialVersionUID = -6279657509325676096L;

    public void removeCentersWithoutCoordinates() {
        // Removal goes through the iterator to avoid ConcurrentModificationException. A center
        // with only one zero coordinate stays.
        Iterator<Center> iterator = iterator();
        while (iterator.hasNext()) {
            Center center = iterator.next();
            if (center.getLatitude() == 0.0 && center.getLongitude() == 0.0) {
                iterator.remove();
            }
        }
    }
}
