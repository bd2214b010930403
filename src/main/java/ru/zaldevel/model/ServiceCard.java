/*
 * Reads a service card from JSON: its number as a string and its state as an int that is -1 when
 * the key is absent.
 */
package ru.zaldevel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ServiceCard implements Serializable {
    @SerializedName("ServiceCardNumber")
    private String serviceCardCode = null;
    @SerializedName("StateCard")
    private int stateCard = -1;

    public String getServiceCardCode() {
        return serviceCardCode;
    }

    public int getStateCard() {
        return stateCard;
    }
}
