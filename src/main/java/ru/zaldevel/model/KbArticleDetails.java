/*
 * Extends a knowledge-base entry with four text fields that are parsed from the server and kept in
 * the same KB_Content row. KbManager fills these fields, then save writes them and clears
 * NeedUpdate; loadDetails reads one row back into a new object by HXID. TYPE_ARTICLE and
 * TYPE_DISEASE are the Type values that KbArticle and KbManager use to split entries.
 */
package ru.zaldevel.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.briletec.database.DbHelper;

import java.util.ArrayList;

public class KbArticleDetails extends KbArticle {

    /**
     * Stored in KB_Content.Type and also sent with the server request, so changing either value
     * changes which rows every query finds.
     */
    public static final String TYPE_ARTICLE = "Article";
    public static final String TYPE_DISEASE = "Disease";

    /**
     * These two fields read the JSON keys "Id" and "ItemTitle" and are separate from the parent's
     * id and name, which map "ID" and "Title"; getName returns the parent's name.
     */
    @SerializedName("Id")
    private String id = null;

    @SerializedName("ItemTitle")
    private String name = null;

    @SerializedName("Info")
    private String info = null;

    @SerializedName("ShortInfo")
    private String shortInfo = null;

    @SerializedName("InterpretationInfo")
    private String interpretationInfo = null;

    @SerializedName("AdditionalInfo")
    private String additionalInfo = null;

    public KbArticleDetails(String hxid, String name, boolean needUpdate, String info, String shortInfo, String interpretationInfo, String additionalInfo, String type) {
        super(hxid, name, needUpdate, type);
        this.info = info;
        this.shortInfo = shortInfo;
        this.interpretationInfo = interpretationInfo;
        this.additionalInfo = additionalInfo;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getShortInfo() {
        return shortInfo;
    }

    public void setShortInfo(String shortInfo) {
        this.shortInfo = shortInfo;
    }

    public String getInterpretationInfo() {
        return interpretationInfo;
    }

    public void setInterpretationInfo(String interpretationInfo) {
        this.interpretationInfo = interpretationInfo;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    /**
     * Replaces the parent's version, so the date is not trimmed here; only a missing HXID is
     * filled, from this class's "Id" value.
     */
    @Override
    public void formatData() {
        if (TextUtils.isEmpty(getHxid())) {
            setHxid(id);
        }
    }

    /**
     * Leaves Title, Date and Type as they are and writes NeedUpdate false, undoing the true that
     * KbArticle.save wrote during a sync.
     */
    public void save() {
        DbHelper.execute("UPDATE KB_Content SET NeedUpdate = ?, Info = ?, ShortInfo = ?, InterpretationInfo = ?, AdditionalInfo = ? WHERE HXID = ?",
                false,
                getInfo(),
                getShortInfo(),
                getInterpretationInfo(),
                getAdditionalInfo(),
                getHxid());
    }

    public static KbArticleDetails loadDetails(String hxid) {
        final ArrayList<KbArticleDetails> list = new ArrayList<>();
        String sql = "SELECT HXID, Title, NeedUpdate, Info, ShortInfo, InterpretationInfo, AdditionalInfo, Type FROM KB_Content WHERE HXID = ?";
        DbHelper.query(sql, new String[]{hxid}, new DbHelper.OnQueryListener() {

            @Override
            public void onQuery(Cursor cursor) {
                int hxidIndex = cursor.getColumnIndex("HXID");
                int titleIndex = cursor.getColumnIndex("Title");
                int needUpdateIndex = cursor.getColumnIndex("NeedUpdate");
                int infoIndex = cursor.getColumnIndex("Info");
                int shortInfoIndex = cursor.getColumnIndex("ShortInfo");
                int interpretationInfoIndex = cursor.getColumnIndex("InterpretationInfo");
                int additionalInfoIndex = cursor.getColumnIndex("AdditionalInfo");
                int typeIndex = cursor.getColumnIndex("Type");

                do {
                    // NeedUpdate is read as a short and counts as true only when it equals 1.
                    list.add(new KbArticleDetails(
                            cursor.getString(hxidIndex),
                            cursor.getString(titleIndex),
                            cursor.getShort(needUpdateIndex) == 1,
                            cursor.getString(infoIndex),
                            cursor.getString(shortInfoIndex),
                            cursor.getString(interpretationInfoIndex),
                            cursor.getString(additionalInfoIndex),
                            cursor.getString(typeIndex)));
                } while (cursor.moveToNext());
            }
        });

        // Only the first row is returned, or null when no row has this HXID.
        return list.size() > 0 ? list.get(0) : null;
    }

}
