package ru.zaldevel.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DecimalFormat;

import ru.zaldevel.utils.HelixUtils;

/**
 * An order of the account, or a submitted pre-order (then with prefix, number and cost). Both
 * lists come from the profile history calls.
 */
public class Order implements Serializable {

    private static final long serialVersionUID = 6402953325917734651L;

    @SerializedName("OrderId")
    private int orderId = -1;
    @SerializedName("OrderNumber")
    private String orderNumber = null;
    @SerializedName("LastName")
    private String lastName = null;
    @SerializedName("FirstName")
    private String firstName = null;
    @SerializedName("MiddleName")
    private String middleName = null;
    /**
     * Kept as the server text "yyyy-MM-dd'T'HH:mm:ss", which sorts by time.
     */
    @SerializedName("Date")
    private String date = null;
    @SerializedName("Status")
    private String status = null;
    @SerializedName("IsReady")
    private boolean isReady = false;
    /**
     * 1 means new (not viewed yet).
     */
    @SerializedName("StatusState")
    private int statusState = -1;
    @SerializedName("Prefix")
    private String prefix = null;
    @SerializedName("Number")
    private String number = null;
    @SerializedName("Cost")
    private int cost = -1;

    public int getOrderId() {
        return orderId;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getFullName() {
        return ProfilePersonalData.fullName(lastName, firstName, middleName);
    }

    public String getDate() {
        return date;
    }

    public String getFormattedDate() {
        return date == null ? "" : HelixUtils.changeDateFormat(date);
    }

    /**
     * Never null.
     */
    public String getStatus() {
        return status == null ? "" : status;
    }

    public boolean isReady(Context context) {
        return isReady;
    }

    public int getStatusState() {
        return statusState;
    }

    public void setStatusState(int statusState) {
        this.statusState = statusState;
    }

    /**
     * The same text as PreOrderNumber.getFormattedNumber.
     */
    public String getFormattedNumber() {
        return prefix + "-" + number;
    }

    public int getCost() {
        return cost;
    }

    /**
     * Groups thousands in the default locale: 12500 gives "12 500" in Russian.
     */
    public static String getFormattedCostInteger(int cost) {
        return new DecimalFormat("#,##0").format(cost);
    }

    /**
     * At most two decimals, none when whole: 150.5 gives "150,5" in Russian.
     */
    public static String getFormattedCostFloat(float value) {
        return new DecimalFormat("#,##0.##").format(value);
    }
}
