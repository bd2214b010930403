/*
 * One card operation read by Gson from the Date, Amount and OrderCode keys. Missing keys leave
 * null, 0 and null.
 */
package ru.zaldevel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CardOperation implements Serializable {

    @SerializedName("Date")
    private String date = null;
    @SerializedName("Amount")
    private int amount = 0;
    @SerializedName("OrderCode")
    private String orderCode = null;

    public String getDate() {
        return date;
    }

    public int getAmount() {
        return amount;
    }

    public String getOrderCode() {
        return orderCode;
    }
}
