/*
 * Holds the patient data of a pre-order, filled either by Gson from the server keys or from a
 * profile through getFrom. The getters return the fields as stored, so any field may be null.
 * Names are joined through ProfilePersonalData.fullName, with name used as the first name, which
 * matches how Order builds its full name.
 */
package ru.zaldevel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import ru.zaldevel.utils.HelixUtils;

/**
 * The patient of the open pre-order.
 */
public class PreOrderCustomer implements Serializable {

    private static final long serialVersionUID = 2871035934561904217L;

    @SerializedName("LastName")
    private String lastName = null;
    @SerializedName("Name")
    private String name = null;
    @SerializedName("MiddleName")
    private String middleName = null;
    /**
     * "dd.MM.yyyy", as the date field shows it.
     */
    @SerializedName("Birthday")
    private String birthday = null;
    @SerializedName("Gender")
    private String gender = null;
    @SerializedName("CellPhone")
    private String cellPhone = null;
    @SerializedName("Address")
    private String address = null;
    @SerializedName("Email")
    private String email = null;
    /**
     * Non-empty only for a home visit.
     */
    @SerializedName("MobileCheckOutTime")
    private String mobileCheckOutTime = null;

    /**
     * Takes the names, gender and birthday of a profile; phone, address and e-mail stay empty.
     */
    public static PreOrderCustomer getFrom(ProfilePersonalData profile) {
        // A new object starts with every field null. Only the fields set below get values, so
        // cellPhone, address, email and mobileCheckOutTime stay null.
        PreOrderCustomer customer = new PreOrderCustomer();
        customer.lastName = profile.getLastName();
        customer.name = profile.getName();
        customer.middleName = profile.getMiddleName();
        customer.gender = profile.getGender();
        // The profile's birth date in the form it has for the server is converted by
        // HelixUtils.changeDateFormat into the form this field keeps.
        customer.birthday = HelixUtils.changeDateFormat(profile.getBirthDateForServer());
        return customer;
    }

    /**
     * Joins lastName, name and middleName in that order, the same way as the profile and order
     * names, so the results can be compared.
     */
    public String getFullName() {
        return ProfilePersonalData.fullName(lastName, name, middleName);
    }

    public String getLastName() {
        return lastName;
    }

    public String getName() {
        return name;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getGender() {
        return gender;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public String getAddress() {
        return address;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Reading it tells a home visit apart from a visit to the office: the field is empty unless
     * the visit is at home.
     */
    public String getMobileCheckOutTime() {
        return mobileCheckOutTime;
    }
}
