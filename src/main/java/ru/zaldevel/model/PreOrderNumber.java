/*
 * Reads a pre-order number from JSON as a prefix and a number, and joins them for display.
 */
package ru.zaldevel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PreOrderNumber implements Serializable {
    @SerializedName("Prefix")
    private String prefix = null;
    @SerializedName("Number")
    private String number = null;

    public String getPrefix() {
        return prefix;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Joins the parts with a hyphen: prefix "A" and number "17" give "A-17".
     */
    public String getFormattedNumber() {
        return prefix + "-" + number;
    }
}
