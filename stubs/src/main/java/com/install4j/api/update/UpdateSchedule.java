// Stand-in for the installer runtime's com.install4j.api.update.UpdateSchedule (not the real product): only the members this project calls.
package com.install4j.api.update;

/**
 * How often the application looks for updates.
 */
public enum UpdateSchedule {
    ON_EVERY_START("On every start", 0),
    DAILY("Daily", 1),
    WEEKLY("Weekly", 7),
    MONTHLY("Monthly", 30),
    NEVER("Never", -1);

    public static final UpdateSchedule[] ALL_VALUES = values();

    private final String description;
    private final int days;

    UpdateSchedule(String description, int days) {
        this.description = description;
        this.days = days;
    }

    /**
     * Days between two checks; 0 for every start, -1 for never.
     */
    int getDays() {
        return days;
    }

    @Override
    public String toString() {
        return description;
    }
}
