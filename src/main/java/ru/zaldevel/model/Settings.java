/*
 * Keeps the app's settings in one shared instance backed by the private SharedPreferences file
 * "Settings". initInstance must be called with a Context before getInstance returns anything but
 * null; the constructor loads every stored value into fields. Setters change only these fields,
 * and save writes all of them back together, so a change the app does not save is lost when the
 * process ends.
 */
package ru.zaldevel.model;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {

    /**
     * File and key names under which the values are stored; renaming any of them makes values
     * saved earlier unreadable.
     */
    private static final String PERSISTENCE_NAME = "Settings";
    private static final String KEY_LAST_KB_UPDATE = "lastKbUpdate";
    private static final String KEY_REGION = "region";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_GCM_REG_ID = "gcmRegId";
    private static final String KEY_APP_VERSION = "appVersion";
    private static final String KEY_SERVICE_CARD_CODE = "serviceCardCode";

    private SharedPreferences sharedPrefs = null;
    private long lastKbUpdate = 0;
    private String region = null;
    private String userId = null;
    private String gcmRegId = null;
    private int appVersion = 0;
    private String serviceCardCode = null;

    /**
     * Stays null until initInstance runs.
     */
    private static Settings instance = null;

    private Settings(Context context) {
        this.sharedPrefs = context.getSharedPreferences(PERSISTENCE_NAME, Context.MODE_PRIVATE);
        load();
    }

    /**
     * Returns null if initInstance has not run yet.
     */
    public static Settings getInstance() {
        return instance;
    }

    /**
     * Only the first call creates the instance; any later Context is ignored.
     */
    public static void initInstance(Context context) {
        if (instance == null)
            instance = new Settings(context);
    }

    /**
     * Each field's current default doubles as the fallback, so an absent key leaves 0 or null.
     */
    private void load() {
        lastKbUpdate = sharedPrefs.getLong(KEY_LAST_KB_UPDATE, lastKbUpdate);
        region = sharedPrefs.getString(KEY_REGION, region);
        userId = sharedPrefs.getString(KEY_USER_ID, userId);
        gcmRegId = sharedPrefs.getString(KEY_GCM_REG_ID, gcmRegId);
        appVersion = sharedPrefs.getInt(KEY_APP_VERSION, appVersion);
        serviceCardCode = sharedPrefs.getString(KEY_SERVICE_CARD_CODE, serviceCardCode);
    }

    /**
     * Writes every field each time, not just those that changed.
     */
    public void save() {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putLong(KEY_LAST_KB_UPDATE, lastKbUpdate);
        editor.putString(KEY_REGION, region);
        editor.putString(KEY_USER_ID, userId);
        editor.putString(KEY_GCM_REG_ID, gcmRegId);
        editor.putInt(KEY_APP_VERSION, appVersion);
        editor.putString(KEY_SERVICE_CARD_CODE, serviceCardCode);
        // apply queues the write in the background and returns at once; the in-memory fields
        // already hold the new values.
        editor.apply();
    }

    public long getLastKbUpdate() {
        return lastKbUpdate;
    }

    public void setLastKbUpdate(long lastKbUpdate) {
        this.lastKbUpdate = lastKbUpdate;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getGcmRegId() {
        return gcmRegId;
    }

    public void setGcmRegId(String gcmRegId) {
        this.gcmRegId = gcmRegId;
    }

    public int getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(int appVersion) {
        this.appVersion = appVersion;
    }

    public String getServiceCardCode() {
        return serviceCardCode;
    }

    public void setServiceCardCode(String serviceCardCode) {
        this.serviceCardCode = serviceCardCode;
    }
}
