// Stand-in for the installer runtime's com.install4j.api.update.UpdateScheduleRegistry (not the real product): only the members this project calls.
package com.install4j.api.update;

import java.util.prefs.Preferences;

/**
 * Keeps the update schedule and the time of the last check in the user preferences.
 */
public class UpdateScheduleRegistry {

    private static final String SCHEDULE_KEY = "updateSchedule";
    private static final String LAST_CHECK_KEY = "lastUpdateCheck";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private UpdateScheduleRegistry() {
    }

    private static Preferences node() {
        return Preferences.userNodeForPackage(UpdateScheduleRegistry.class);
    }

    /**
     * The stored schedule, or null if none was stored.
     */
    public static UpdateSchedule getUpdateSchedule() {
        String name = node().get(SCHEDULE_KEY, null);
        if (name == null) {
            return null;
        }
        try {
            return UpdateSchedule.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static void setUpdateSchedule(UpdateSchedule schedule) {
        if (schedule == null) {
            node().remove(SCHEDULE_KEY);
        } else {
            node().put(SCHEDULE_KEY, schedule.name());
        }
    }

    /**
     * Whether an update check is due by the schedule; when it is, now is recorded as the time of
     * the last check.
     */
    public static boolean checkAndReset() {
        UpdateSchedule schedule = getUpdateSchedule();
        if (schedule == null || schedule.getDays() < 0) {
            return false;
        }
        long now = System.currentTimeMillis();
        long lastCheck = node().getLong(LAST_CHECK_KEY, 0);
        if (schedule.getDays() > 0 && now - lastCheck < schedule.getDays() * DAY_MILLIS) {
            return false;
        }
        node().putLong(LAST_CHECK_KEY, now);
        return true;
    }
}
