/*
 * Merges two schedule lists and tracks when both have arrived. General schedules go to the front
 * and service schedules to the end, whichever list comes first.
 */
package ru.zaldevel.model;

import java.util.ArrayList;

public class CenterSchedulesArray extends ArrayList<CenterSchedule> {

    private static final long serialVersionUID = -7874425590126701856L;

    private boolean schedulesLoaded = false;
    private boolean servSchedulesLoaded = false;

    /**
     * True only after both add methods have run at least once.
     */
    public boolean isLoaded() {
        return (schedulesLoaded && servSchedulesLoaded);
    }

    public void addSchedules(ArrayList<CenterSchedule> schedules) {
        this.addAll(0, schedules);
        schedulesLoaded = true;
    }

    public void addServSchedules(ArrayList<CenterSchedule> servSchedules) {
        this.addAll(servSchedules);
        servSchedulesLoaded = true;
    }
}
