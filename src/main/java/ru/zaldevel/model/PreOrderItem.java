/*
 * Holds one item of a pre-order as read from JSON, with each field mapped to a capitalised key
 * such as "PreOrderID" or "Price" through Gson's SerializedName annotations. The int fields start
 * at -1 and the strings at null or empty, so a key missing from the JSON leaves that default in
 * place. The item also carries a list of CatalogRule objects read from "NotRequiredRules" and can
 * be passed on through Java serialization.
 */
package ru.zaldevel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class PreOrderItem implements Serializable {
    private static final long serialVersionUID = -346733350426228239L;

    /**
     * The value -1 stays in place whenever the JSON has no "ID", so code that checks for a real id
     * should treat -1 as unset.
     */
    @SerializedName("ID")
    private int id = -1;
    @SerializedName("PreOrderID")
    private int preOrderId = -1;
    /**
     * Starts as an empty string rather than null, so getHxid returns null only if the JSON or
     * setHxid supplies null.
     */
    @SerializedName("HXID")
    private String hxid = "";
    @SerializedName("ParentID")
    private int parentID = -1;
    @SerializedName("Preparations")
    private String preparations = null;
    /**
     * Kept as a whole int, with no unit or scale applied here; -1 marks a price the JSON left out.
     */
    @SerializedName("Price")
    private int price = -1;
    @SerializedName("Title")
    private String title = null;
    /**
     * Java field name and JSON key differ: the list is filled from "NotRequiredRules". It starts
     * as an empty list, so a missing key yields no rules rather than null.
     */
    @SerializedName("NotRequiredRules")
    private ArrayList<CatalogRule> rules = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPreOrderId() {
        return preOrderId;
    }

    public void setPreOrderId(int preOrderId) {
        this.preOrderId = preOrderId;
    }

    public String getHxid() {
        return hxid;
    }

    public void setHxid(String hxid) {
        this.hxid = hxid;
    }

    public int getParentID() {
        return parentID;
    }

    public void setParentID(int parentID) {
        this.parentID = parentID;
    }

    public String getPreparations() {
        return preparations;
    }

    public void setPreparations(String preparations) {
        this.preparations = preparations;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the list itself, so changes the caller makes to it change this item.
     */
    public ArrayList<CatalogRule> getRules() {
        return rules;
    }

    public void setRules(ArrayList<CatalogRule> rules) {
        this.rules = rules;
    }
}
