/*
 * A center record filled by Gson with city, name, coordinates, metro stations, address and entry
 * text. formatFields turns HTML in the entry text into plain text in place. containsMetro matches
 * a station name against the parsed list.
 */
package ru.zaldevel.model;

import android.text.Html;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Center implements Serializable {

    private static final long serialVersionUID = -2709338496216045673L;

    @SerializedName("City")
    private String city = null;
    @SerializedName("Name")
    private String name = null;
    /**
     * Double.MAX_VALUE stays when a coordinate key is missing. CentersArray filters on 0.0, not on
     * this default.
     */
    @SerializedName("Latitude")
    private double latitude = Double.MAX_VALUE;
    /**
     * The key keeps the JSON spelling "Longtitude".
     */
    @SerializedName("Longtitude")
    private double longitude = Double.MAX_VALUE;
    @SerializedName("Metro")
    private String metro = null;
    @SerializedName("MetroItems")
    private ArrayList<String> metroItems = null;
    @SerializedName("Address")
    private String address = null;
    @SerializedName("Entry")
    private String entry = null;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getMetro() {
        return metro;
    }

    public ArrayList<String> getMetroItems() {
        return metroItems;
    }

    public String getAddress() {
        return address;
    }

    public String getEntry() {
        return entry;
    }

    /**
     * Overwrites entry in place, so a second call parses the already plain text again. A null or
     * empty entry is left alone.
     */
    public void formatFields() {
        if (!TextUtils.isEmpty(entry)) {
            entry = Html.fromHtml(entry).toString();
        }
    }

    /**
     * Case-insensitive exact match. metroItems must not be null, because the loop reads it
     * directly.
     */
    public boolean containsMetro(String metroName) {
        for (String metro : metroItems) {
            if (metro.equalsIgnoreCase(metroName)) {
                return true;
            }
        }
        return false;
    }
}
