package ru.zaldevel.model;

import java.util.ArrayList;

/**
 * Holds a list of ProfilePhone and turns it into display strings.
 */
public class ProfilePhonesArray extends ArrayList<ProfilePhone> {

    private static final long serialVersionUID = 2726810506449222136L;

    /**
     * Returns one getFormattedPhone result per entry, in list order.
     */
    public ArrayList<String> getNumbers() {
        ArrayList<String> phones = new ArrayList<>();
        for (ProfilePhone profilePhone : this)
            phones.add(profilePhone.getFormattedPhone());
        return phones;
    }
}
