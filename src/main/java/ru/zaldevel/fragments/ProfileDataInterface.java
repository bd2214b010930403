/*
 * Declares a single method for handing a ProfilePersonalData profile to implementers.
 */
package ru.zaldevel.fragments;

import ru.zaldevel.model.ProfilePersonalData;

public interface ProfileDataInterface {

    void setProfile(final ProfilePersonalData profile);

}
