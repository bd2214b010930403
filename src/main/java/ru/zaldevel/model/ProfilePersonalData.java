package ru.zaldevel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import ru.zaldevel.utils.HelixUtils;

/**
 * A patient of the account.
 */
public class ProfilePersonalData implements Serializable {

    private static final long serialVersionUID = -5839316427503961726L;

    /**
     * The profile last opened in the cabinet; -1 means none. The pre-order form starts from it.
     */
    private static int currentProfileId = -1;

    @SerializedName("Id")
    private int id = -1;
    @SerializedName("LastName")
    private String lastName = null;
    @SerializedName("Name")
    private String name = null;
    @SerializedName("MiddleName")
    private String middleName = null;
    /**
     * Server format "yyyy-MM-dd'T'HH:mm:ss".
     */
    @SerializedName("BirthDate")
    private String birthDate = null;
    /**
     * The localized text, equal to R.string.man or R.string.woman.
     */
    @SerializedName("Gender")
    private String gender = null;
    @SerializedName("Age")
    private String age = null;
    @SerializedName("StatusState")
    private int statusState = -1;

    public static int getCurrentProfileId() {
        return currentProfileId;
    }

    public static void setCurrentProfileId(int id) {
        currentProfileId = id;
    }

    /**
     * The customer's birthday "dd.MM.yyyy" is turned into the server format, so the result can be
     * matched with the loaded profiles by full name and birth date.
     */
    public static ProfilePersonalData fromCustomer(PreOrderCustomer customer) {
        ProfilePersonalData data = new ProfilePersonalData();
        data.lastName = customer.getLastName();
        data.name = customer.getName();
        data.middleName = customer.getMiddleName();
        data.gender = customer.getGender();
        data.birthDate = HelixUtils.changeDateFormat(customer.getBirthday(), HelixUtils.DATE_FORMAT,
                HelixUtils.SERVER_DATE_FORMAT);
        return data;
    }

    public int getId() {
        return id;
    }

    /**
     * Computed, so edits of the parts show at once.
     */
    public String getFullName() {
        return fullName(lastName, name, middleName);
    }

    /**
     * The one spelling of a patient's full name, so profiles, orders and pre-order customers
     * match.
     */
    static String fullName(String lastName, String name, String middleName) {
        return lastName + " " + name + " " + middleName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getBirthDateForServer() {
        return birthDate;
    }

    public void setBirthDateForServer(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * The server's text, e.g. "41 год".
     */
    public String getAge() {
        return age;
    }

    /**
     * 1 means the profile has a new order.
     */
    public int getStatusState() {
        return statusState;
    }
}
