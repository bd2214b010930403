/*
 * Collects display data for one analysis: title, performance time, synonym and preparation lists,
 * biomaterials, basket membership and an optional cost. List fields start as empty lists rather
 * than null, so callers can add to them at once. Setters store the caller's list itself. The two
 * biomaterial name lists are static, so every instance shares them, even though they are reached
 * through instance getters and setters.
 */
package ru.zaldevel.model;

import java.io.Serializable;
import java.util.ArrayList;

public class CatalogAnalysisInfo implements Serializable {

    private static final long serialVersionUID = -7560415265803975133L;

    private String analysisTitle = null;
    private String perfTime = null;
    private ArrayList<String> rusSyns = new ArrayList<String>();
    private ArrayList<String> engSyns = new ArrayList<String>();
    private ArrayList<String> preps = new ArrayList<String>();
    private ArrayList<CatalogBiom> bioms = new ArrayList<CatalogBiom>();

    /**
     * Static: a set call on any instance changes what every other instance returns.
     */
    private static ArrayList<String> notMobileBioms = new ArrayList<String>();
    private static ArrayList<String> selfCollectBioms = new ArrayList<String>();

    /**
     * Whether the analysis is already in the basket; it is only stored, never derived here.
     */
    private boolean isInsideBasket = false;
    /**
     * Turns true on the first setAnalysisCost call and never goes back, so even an explicit -1
     * counts as a cost.
     */
    private boolean hasCost = false;
    private int analysisCost = -1;


    public String getAnalysisTitle() {
        return analysisTitle;
    }

    public void setAnalysisTitle(String analysisTitle) {
        this.analysisTitle = analysisTitle;
    }

    public String getPerfTime() {
        return perfTime;
    }

    public void setPerfTime(String perfTime) {
        this.perfTime = perfTime;
    }

    public ArrayList<String> getRusSyns() {
        return rusSyns;
    }

    public void setRusSyns(ArrayList<String> rusSyns) {
        this.rusSyns = rusSyns;
    }

    public ArrayList<String> getEngSyns() {
        return engSyns;
    }

    public void setEngSyns(ArrayList<String> engSyns) {
        this.engSyns = engSyns;
    }

    public ArrayList<String> getPreps() {
        return preps;
    }

    public void setPreps(ArrayList<String> preps) {
        this.preps = preps;
    }

    public ArrayList<CatalogBiom> getBioms() {
        return bioms;
    }

    public void setBioms(ArrayList<CatalogBiom> bioms) {
        this.bioms = bioms;
    }

    public ArrayList<String> getNotMobileBioms() {
        return notMobileBioms;
    }

    public void setNotMobileBioms(ArrayList<String> notMobileBioms) {
        CatalogAnalysisInfo.notMobileBioms = notMobileBioms;
    }

    public ArrayList<String> getSelfCollectBioms() {
        return selfCollectBioms;
    }

    public void setSelfCollectBioms(ArrayList<String> selfCollectBioms) {
        CatalogAnalysisInfo.selfCollectBioms = selfCollectBioms;
    }

    public boolean isInsideBasket() {
        return isInsideBasket;
    }

    public void setInsideBasket(boolean isInsideBasket) {
        this.isInsideBasket = isInsideBasket;
    }

    public int getAnalysisCost() {
        return analysisCost;
    }

    /**
     * Setting any value, for example 0, marks the cost as present, and nothing clears the mark.
     */
    public void setAnalysisCost(int analysisCost) {
        hasCost = true;
        this.analysisCost = analysisCost;
    }

    public boolean hasCost() {
        return hasCost;
    }
}
