/*
 * Holds a list of ProfilePersonalData, with lookups by id or by full name and birth date and an
 * in-place sort by name.
 */
package ru.zaldevel.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ProfilePersonalDataArray extends ArrayList<ProfilePersonalData> {

    private static final long serialVersionUID = -3502598779940705494L;

    /**
     * Checks the whole list with no early exit, so with duplicate ids the last match wins; returns
     * null when none match.
     */
    public ProfilePersonalData getProfile(int id) {
        ProfilePersonalData profile = null;
        for (ProfilePersonalData item : this)
            if (item.getId() == id)
                profile = item;
        return profile;
    }

    public ProfilePersonalData getProfile(String name, String birthDate) {
        ProfilePersonalData profile = null;
        // Compares names ignoring case. A null birthDate matches any date; otherwise the date must
        // equal getBirthDateForServer exactly. As above, the last match is returned.
        for (ProfilePersonalData item : this)
            if (item.getFullName().equalsIgnoreCase(name) && (birthDate == null || item.getBirthDateForServer().equals(birthDate)))
                profile = item;
        return profile;
    }

    public ProfilePersonalData getProfile(String name) {
        return getProfile(name, null);
    }

    /**
     * Sorts this list in place by full name, ignoring case.
     */
    public void sort() {
        Collections.sort(this, new Comparator<ProfilePersonalData>() {
            @Override
            public int compare(ProfilePersonalData lhs, ProfilePersonalData rhs) {
                return lhs.getFullName().compareToIgnoreCase(rhs.getFullName());
            }
        });
    }
}
