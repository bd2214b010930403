/*
 * Gson-filled strings for three full-size and three small images of a center. getFullImages
 * gathers the non-empty full-size ones into a new list.
 */
package ru.zaldevel.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class CenterImages implements Serializable{

    private static final long serialVersionUID = 4130169194175374762L;

    @SerializedName("FirstFullImg")
    private String firstFullImg = null;
    @SerializedName("SecondFullImg")
    private String secondFullImg = null;
    @SerializedName("ThirdFullImg")
    private String thirdFullImg = null;

    /**
     * The small image fields mirror the full ones but are exposed only through single getters.
     */
    @SerializedName("FirstMiniImg")
    private String firstMiniImg = null;
    @SerializedName("SecondMiniImg")
    private String secondMiniImg = null;
    @SerializedName("ThirdMiniImg")
    private String thirdMiniImg = null;

    public String getFirstFullImg() {
        return firstFullImg;
    }

    public String getSecondFullImg() {
        return secondFullImg;
    }

    public String getThirdFullImg() {
        return thirdFullImg;
    }

    public String getFirstMiniImg() {
        return firstMiniImg;
    }

    public String getSecondMiniImg() {
        return secondMiniImg;
    }

    public String getThirdMiniImg() {
        return thirdMiniImg;
    }

    /**
     * Builds a fresh list on each call, in first, second, third order, skipping null or empty
     * strings. If only the third is set the list has one element; if none is set the list is
     * empty, never null.
     */
    public ArrayList<String> getFullImages() {
        ArrayList<String> fullImages = new ArrayList<String>();
        if (!TextUtils.isEmpty(firstFullImg)) {
            fullImages.add(firstFullImg);
        }
        if (!TextUtils.isEmpty(secondFullImg)) {
            fullImages.add(secondFullImg);
        }
        if (!TextUtils.isEmpty(thirdFullImg)) {
            fullImages.add(thirdFullImg);
        }
        return fullImages;
    }
}
