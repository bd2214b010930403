/*
 * Gson maps server JSON onto this serializable service line, which is then read through getters
 * only. Each field starts at a sentinel of -1, null or false, so a key the server leaves out keeps
 * that default.
 */
package ru.zaldevel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A service line of the pre-order (e.g. blood collection), added by the server.
 */
public class PreOrderItemService implements Serializable {

    private static final long serialVersionUID = -1830463961372254809L;

    @SerializedName("ID")
    private int id = -1;
    @SerializedName("HXID")
    private String hxid = null;
    @SerializedName("Title")
    private String title = null;
    @SerializedName("Price")
    private int price = -1;
    /**
     * The default of false means a line whose JSON lacks the flag counts as not removable.
     */
    @SerializedName("IsRemovable")
    private boolean isRemovable = false;

    public int getId() {
        return id;
    }

    public String getHxid() {
        return hxid;
    }

    public String getTitle() {
        return title;
    }

    public int getPrice() {
        return price;
    }

    public boolean isRemovable() {
        return isRemovable;
    }
}
