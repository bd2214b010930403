/*
 * One named service with its schedule lines, as read by Gson. Both fields stay null when their
 * keys are missing.
 */
package ru.zaldevel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class CenterSchedule implements Serializable {

    private static final long serialVersionUID = -8722403399034615339L;

    @SerializedName("ServiceName")
    private String serviceName = null;
    @SerializedName("ScheduleList")
    private ArrayList<String> scheduleList = null;

    public String getServiceName() {
        return serviceName;
    }

    /**
     * Returns the list itself, so a caller's changes show in this object.
     */
    public ArrayList<String> getScheduleList() {
        return scheduleList;
    }
}
