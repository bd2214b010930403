/*
 * Reads a profile phone entry from JSON and formats its number for display.
 */
package ru.zaldevel.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ProfilePhone implements Serializable {

    private static final long serialVersionUID = 1635678807043403696L;

    @SerializedName("Id")
    private int id = -1;
    @SerializedName("PhoneNumber")
    private String phoneNumber = null;

    public int getId() {
        return id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Only a number of exactly 10 characters gets brackets around its first three: "1234567890"
     * becomes "(123)4567890". Null, empty or other lengths come back unchanged.
     */
    public String getFormattedPhone() {
        if (TextUtils.isEmpty(phoneNumber) || phoneNumber.length() != 10) return phoneNumber;
        return "(" + phoneNumber.substring(0, 3) + ")" + phoneNumber.substring(3);
    }
}
