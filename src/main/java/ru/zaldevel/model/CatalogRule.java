/*
 * Gson fills the four fields from the server keys. The defaults -1, null and false remain when a
 * key is absent. Being Serializable, the object can be put into a Bundle or an Intent extra.
 */
package ru.zaldevel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A biomaterial choice of a pre-order item. The selected flag comes from the server.
 */
public class CatalogRule implements Serializable {

    private static final long serialVersionUID = 7194722840163389520L;

    @SerializedName("Id")
    private int id = -1;
    @SerializedName("CostItemRuleId")
    private int costItemRuleId = -1;
    @SerializedName("Description")
    private String description = null;
    @SerializedName("IsSelected")
    private boolean isSelected = false;

    public int getId() {
        return id;
    }

    public int getCostItemRuleId() {
        return costItemRuleId;
    }

    public String getDescription() {
        return description;
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Changes only this object's flag. The server learns of it only through whatever later sends
     * this object back.
     */
    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
