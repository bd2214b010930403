package ru.zaldevel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A sample type of an analysis. The title is the text the not-mobile and self-collect lists hold.
 */
public class CatalogBiom implements Serializable {

    private static final long serialVersionUID = 3386410519227658102L;

    @SerializedName("Title")
    private String title = null;

    public String getTitle() {
        return title;
    }
}
