/*
 * Gson-mapped page of card operations: the Total and PageContent keys fill the two fields, which
 * getters return unchanged.
 */
package ru.zaldevel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class CardHistory implements Serializable {

    /**
     * Stays -1 when the JSON has no Total key.
     */
    @SerializedName("Total")
    private int total = -1;
    @SerializedName("PageContent")
    private ArrayList<CardOperation> pageContent = null;

    public int getTotal() {
        return total;
    }

    public ArrayList<CardOperation> getPageContent() {
        return pageContent;
    }
}
