/*
 * Holds one test result parsed from server JSON, with its order, patient, test, value and
 * reference range. Getters turn the raw strings into display and chart values: the server date
 * into a short date, the reference bounds into numbers that keep any leading '<' or '>' as a
 * prefix, and the flags into a decision on whether a chart can be drawn. The two date formats are
 * static and shared by every instance.
 */
package ru.zaldevel.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class OrderResultItem implements Serializable {

    private static final long serialVersionUID = 1781435273271092539L;
    /**
     * Reads the server's date-time form with no zone: year-month-day, a literal 'T', then
     * hours:minutes:seconds.
     */
    private static final DateFormat SERVER_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
    private static final DateFormat CHART_FORMAT = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());

    @SerializedName("OrderCode")
    private String orderCode = null;

    @SerializedName("AccountName")
    private String accountName = null;

    @SerializedName("ContractCode")
    private String contractCode = null;

    @SerializedName("Date")
    private String date = null;

    @SerializedName("PatientAge")
    private String age = null;

    @SerializedName("PatientGender")
    private String gender = null;

    @SerializedName("TestName")
    private String testName = null;

    @SerializedName("Name")
    private String name = null;

    /**
     * -1 is the initial value, and isShowGraph refuses to chart an item whose entry equals -1.
     */
    @SerializedName("Entry")
    private double entry = -1;

    @SerializedName("FormattedEntry")
    private String formattedEntry = null;

    @SerializedName("RefLo")
    private String refLo = null;

    @SerializedName("RefHi")
    private String refHi = null;

    @SerializedName("Comment")
    private String comment = null;

    @SerializedName("Units")
    private String units = null;

    @SerializedName("ResultType")
    private String resultType = null;

    @SerializedName("ShowGraph")
    private boolean showGraph = false;

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getContractCode() {
        return contractCode;
    }

    public void setContractCode(String contractCode) {
        this.contractCode = contractCode;
    }

    public String getDate() {
        return date;
    }

    /**
     * Parses date with SERVER_FORMAT and prints it as day.month.two-digit-year; if parsing fails
     * it returns an empty string.
     */
    public String getFormattedDate() {
        try {
            Date parsedDate = SERVER_FORMAT.parse(date);
            return CHART_FORMAT.format(parsedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return "";
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getTestName() {
        return testName;
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getEntry() {
        return entry;
    }

    public void setEntry(double entry) {
        this.entry = entry;
    }

    public String getFormattedEntry() {
        return formattedEntry;
    }

    public void setFormattedEntry(String formattedEntry) {
        this.formattedEntry = formattedEntry;
    }

    public String getRefLo() {
        return refLo;
    }

    public double getDoubleRefLo() {
        // a leading '<' or '>' is skipped before parsing
        if (!TextUtils.isEmpty(refLo)) {
            String refLoValue = !(refLo.startsWith("<") || refLo.startsWith(">")) ? refLo : refLo.substring(1);
            // Unparsable text gives -1, the same as a missing bound.
            return parseDouble(refLoValue, -1);
        }

        // With no lower bound but an upper one, the range starts at 0; with neither bound the
        // result is -1. Example: refLo "<5" gives 5.0, while an empty refLo with refHi "10" gives
        // 0.0.
        return !TextUtils.isEmpty(refHi) ? 0 : -1;
    }

    /**
     * A prefix goes before the number, so "<5" becomes "<5.0"; otherwise the number is printed as
     * a double, so "3" becomes "3.0" and an empty bound becomes "0.0" or "-1.0" by
     * getDoubleRefLo's rules.
     */
    public String getFormattedRefLo() {
        String prefix = "";
        if (!TextUtils.isEmpty(refLo)) {
            if (refLo.startsWith("<") || refLo.startsWith(">")) {
                prefix = String.valueOf(refLo.charAt(0));
                return prefix + getDoubleRefLo();
            }
        }

        // prefix is still empty here, so only the number is returned.
        return getDoubleRefLo() + prefix;
    }

    public void setRefLo(String refLo) {
        this.refLo = refLo;
    }

    public String getRefHi() {
        return refHi;
    }

    public double getDoubleRefHi() {
        // a leading '<' or '>' is skipped before parsing
        if (!TextUtils.isEmpty(refHi)) {
            String refHiValue = !(refHi.startsWith("<") || refHi.startsWith(">")) ? refHi : refHi.substring(1);
            return parseDouble(refHiValue, -1);
        }

        // A missing upper bound gives -1, unlike the lower bound, which can fall back to 0.
        return -1;
    }

    /**
     * Works like getFormattedRefLo: ">8" gives ">8.0" and an empty bound gives "-1.0".
     */
    public String getFormattedRefHi() {
        String prefix = "";
        if (!TextUtils.isEmpty(refHi)) {
            if (refHi.startsWith("<") || refHi.startsWith(">")) {
                prefix = String.valueOf(refHi.charAt(0));
                return prefix + getDoubleRefHi();
            }
        }

        return getDoubleRefHi() + prefix;
    }

    public void setRefHi(String refHi) {
        this.refHi = refHi;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * A null unit comes back as an empty string.
     */
    public String getUnits() {
        return units == null ? "" : units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public String getResultType() {
        return resultType;
    }

    public void setResultType(String resultType) {
        this.resultType = resultType;
    }

    /**
     * Returns the raw server flag; isShowGraph adds the range and value checks.
     */
    public boolean getShowGraph() {
        return showGraph;
    }

    public void setShowGraph(boolean showGraph) {
        this.showGraph = showGraph;
    }

    /**
     * The range clause reduces to refHi being non-empty, whatever refLo holds, so a chart needs
     * the flag, an upper bound and an entry other than -1.
     */
    public boolean isShowGraph() {
        return showGraph
                && (!(TextUtils.isEmpty(refLo) || TextUtils.isEmpty(refHi))
                || !TextUtils.isEmpty(refHi))
                && entry != -1;
    }

    /**
     * Returns the default, widened from float to double, for empty or unparsable text.
     */
    private static double parseDouble(String value, float defaultValue) {
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }

        try {
            return Double.valueOf(value);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return defaultValue;
    }

}
