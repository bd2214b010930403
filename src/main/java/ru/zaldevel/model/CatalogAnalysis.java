/*
 * Holds one catalog analysis as Gson reads it from JSON. Each field is filled from the key in its
 * SerializedName annotation, and keys absent from the JSON leave the declared defaults. Every
 * field has a plain getter and setter with no checks, so code can also build or patch an entry by
 * hand. The class also implements Serializable, so instances can be written with Java object
 * streams.
 */
package ru.zaldevel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CatalogAnalysis implements Serializable {

    /**
     * Fixed version id: Java deserialization rejects a stream whose id differs, so keep it when
     * fields change compatibly.
     */
    private static final long serialVersionUID = -2785427110845100757L;

    /**
     * Ids are kept as strings, and nothing here checks that a parent id names another loaded
     * entry.
     */
    @SerializedName("Id")
    private String id = null;
    @SerializedName("ParentId")
    private String parentId = null;
    @SerializedName("ItemTitle")
    private String itemTitle = null;
    /**
     * -1 stays when the JSON has no Price key, which lets callers tell a missing price from 0.
     */
    @SerializedName("Price")
    private int price = -1;
    /**
     * Java names differ from the JSON keys here and below: Information fills resInfo and
     * ShortInformation fills resShortInfo. Renaming a field is harmless, but changing an
     * annotation value stops that key from loading.
     */
    @SerializedName("Information")
    private String resInfo = null;
    @SerializedName("ShortInformation")
    private String resShortInfo = null;
    @SerializedName("ExplorationMethods")
    private String expMethods = null;
    /**
     * Synonyms arrive as one string each; no splitting happens in this class.
     */
    @SerializedName("RusSynonyms")
    private String rusSyn = null;
    @SerializedName("EngSynonyms")
    private String engSyn = null;
    @SerializedName("PatientPreps")
    private String patientPreps = null;
    @SerializedName("SampleType")
    private String sampleType = null;
    @SerializedName("Parts")
    private String parts = null;
    @SerializedName("RecResearches")
    private String recRes = null;
    /**
     * Definition fills def, and Info, ShortInfo, InterpretationInfo and AdditionalInfo fill the
     * dataItem fields. Info and Information are separate keys.
     */
    @SerializedName("Definition")
    private String def = null;
    @SerializedName("Info")
    private String dataItemInfo = null;
    @SerializedName("ShortInfo")
    private String dataItemShortInfo = null;
    @SerializedName("InterpretationInfo")
    private String dataItemInterpInfo = null;
    @SerializedName("AdditionalInfo")
    private String dataItemAddInfo = null;
    @SerializedName("Unit")
    private String unit = null;
    /**
     * The annotation keeps the JSON key spelled InKnowlenge; changing it would stop the flag from
     * loading and leave it false.
     */
    @SerializedName("InKnowlengeBase")
    private boolean inKnowledgeBase = false;
    @SerializedName("HXID")
    private String hxid = null;
    @SerializedName("Description")
    private String description = null;
    /**
     * Performance time stays as free text; it is not parsed into a duration here.
     */
    @SerializedName("PerfTime")
    private String perfTime = null;
    /**
     * Read by CatalogAnalysesArray.sort, which puts entries with true ahead of the rest.
     */
    @SerializedName("IsComplex")
    private boolean isComplex = false;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public void setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
    }

    public int getPrice() {
        return price;
    }

    /**
     * No range check: any int is stored, including the -1 default.
     */
    public void setPrice(int price) {
        this.price = price;
    }

    public String getResInfo() {
        return resInfo;
    }

    public void setResInfo(String resInfo) {
        this.resInfo = resInfo;
    }

    public String getResShortInfo() {
        return resShortInfo;
    }

    public void setResShortInfo(String resShortInfo) {
        this.resShortInfo = resShortInfo;
    }

    public String getExpMethods() {
        return expMethods;
    }

    public void setExpMethods(String expMethods) {
        this.expMethods = expMethods;
    }

    public String getRusSyn() {
        return rusSyn;
    }

    public void setRusSyn(String rusSyn) {
        this.rusSyn = rusSyn;
    }

    public String getEngSyn() {
        return engSyn;
    }

    public void setEngSyn(String engSyn) {
        this.engSyn = engSyn;
    }

    public String getPatientPreps() {
        return patientPreps;
    }

    public void setPatientPreps(String patientPreps) {
        this.patientPreps = patientPreps;
    }

    public String getSampleType() {
        return sampleType;
    }

    public void setSampleType(String sampleType) {
        this.sampleType = sampleType;
    }

    public String getParts() {
        return parts;
    }

    public void setParts(String parts) {
        this.parts = parts;
    }

    public String getRecRes() {
        return recRes;
    }

    public void setRecRes(String recRes) {
        this.recRes = recRes;
    }

    public String getDef() {
        return def;
    }

    public void setDef(String def) {
        this.def = def;
    }

    public String getDataItemInfo() {
        return dataItemInfo;
    }

    public void setDataItemInfo(String dataItemInfo) {
        this.dataItemInfo = dataItemInfo;
    }

    public String getDataItemShortInfo() {
        return dataItemShortInfo;
    }

    public void setDataItemShortInfo(String dataItemShortInfo) {
        this.dataItemShortInfo = dataItemShortInfo;
    }

    public String getDataItemInterpInfo() {
        return dataItemInterpInfo;
    }

    public void setDataItemInterpInfo(String dataItemInterpInfo) {
        this.dataItemInterpInfo = dataItemInterpInfo;
    }

    public String getDataItemAddInfo() {
        return dataItemAddInfo;
    }

    public void setDataItemAddInfo(String dataItemAddInfo) {
        this.dataItemAddInfo = dataItemAddInfo;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * Returns false both when the key was absent and when it was false, so the two cases can't be
     * told apart.
     */
    public boolean isInKnowledgeBase() {
        return inKnowledgeBase;
    }

    public void setInKnowledgeBase(boolean inKnowledgeBase) {
        this.inKnowledgeBase = inKnowledgeBase;
    }

    public String getHxid() {
        return hxid;
    }

    public void setHxid(String hxid) {
        this.hxid = hxid;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPerfTime() {
        return perfTime;
    }

    public void setPerfTime(String perfTime) {
        this.perfTime = perfTime;
    }

    public boolean isComplex() {
        return isComplex;
    }

    public void setComplex(boolean isComplex) {
        this.isComplex = isComplex;
    }
}
