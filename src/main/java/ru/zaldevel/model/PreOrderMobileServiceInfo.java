/*
 * Reads from JSON whether a mobile service can be ordered, with a reason, account and contract
 * codes, and a list of days as server timestamps. getFormattedDays turns those timestamps into
 * labels such as "dd.MM (weekday)" and keeps each label linked to its Date, truncated to midnight,
 * in a map built on first use. getDateForServer then maps a chosen label back to a "dd.MM.yyyy"
 * string, so it reads that map and needs getFormattedDays to have run first. All three formats use
 * the device's default locale, so weekday names follow the device language.
 */
package ru.zaldevel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

public class PreOrderMobileServiceInfo implements Serializable {

    /**
     * Pattern for the displayed label: day and month, then the full weekday name in brackets.
     */
    private static final String DATE_FORMAT_TO = "dd.MM (EEEE)";
    /**
     * Matches the timestamps in "Days", which carry no milliseconds or time zone.
     */
    private static final DateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
    private static final DateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    private static final DateFormat withDayOfWeekFormat = new SimpleDateFormat(DATE_FORMAT_TO, Locale.getDefault());
    private static final long serialVersionUID = -6423146710055613646L;

    /**
     * Label-to-date lookup filled only by buildMap; it has no SerializedName, and a LinkedHashMap
     * keeps the labels in the order the days arrived.
     */
    private LinkedHashMap<String, Date> map = null;

    @SerializedName("Availability")
    private boolean available = false;
    @SerializedName("Reason")
    private String reason = null;
    @SerializedName("AccountName")
    private String accountName = null;
    @SerializedName("AccountCode")
    private String accountCode = null;
    @SerializedName("ContractCode")
    private String contractCode = null;
    @SerializedName("Days")
    private ArrayList<String> days = null;

    public boolean isAvailable() {
        return available;
    }

    public void setAvailability(boolean available) {
        this.available = available;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountCode() {
        return accountCode;
    }

    public void setAccountCode(String accountCode) {
        this.accountCode = accountCode;
    }

    public String getContractCode() {
        return contractCode;
    }

    public void setContractCode(String contractCode) {
        this.contractCode = contractCode;
    }

    public ArrayList<String> getDays() {
        return days;
    }

    /**
     * Builds the map on the first call only, so later changes to days are not picked up. Returns a
     * new list of the labels, in server order.
     */
    public ArrayList<String> getFormattedDays() {
        if (map == null) buildMap();
        return new ArrayList<String>(map.keySet());
    }

    /**
     * Looks the label up in the map that getFormattedDays builds; the label must be one that
     * getFormattedDays returned.
     */
    public String getDateForServer(String formattedDay) {
        return simpleDateFormat.format(map.get(formattedDay));
    }

    /**
     * Converts a "dd.MM.yyyy" string to the "dd.MM (weekday)" display form by parsing and then
     * formatting again.
     */
    public String getDateWithDayOfWeek(String day) {
        Date date = null;
        try {
            date = simpleDateFormat.parse(day);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return withDayOfWeekFormat.format(date);
    }

    private void buildMap() {
        map = new LinkedHashMap<>();
        // A day that fails to parse is logged and skipped, so the map can hold fewer entries than
        // days.
        for (String day : days) {
            try {
                Date date = serverFormat.parse(day);
                // Sets hours, minutes and seconds to zero so each Date stands for the start of its
                // day; milliseconds are already zero because the server format has none.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                date = calendar.getTime();

                // Two timestamps on the same day give the same label, so the later one replaces
                // the earlier Date and the label keeps its first position.
                map.put(withDayOfWeekFormat.format(date), date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }
}
