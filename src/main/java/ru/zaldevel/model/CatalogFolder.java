/*
 * Holds a catalog folder as Gson reads it from the server's "Id" and "Description" keys. When a
 * key is absent, -1 and null remain.
 */
package ru.zaldevel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CatalogFolder implements Serializable {

    private static final long serialVersionUID = -4410920875113586142L;

    @SerializedName("Id")
    private long id = -1;
    @SerializedName("Description")
    private String description = null;

    public long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }
}
