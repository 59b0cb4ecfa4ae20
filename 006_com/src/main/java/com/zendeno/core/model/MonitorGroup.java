package com.zendeno.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The monitor events of one group of the monitor usage statistics: one monitor, one thread or
 * one monitor class (jfr2 buildMonitorGroups).
 */
public class MonitorGroup {
    private final String name;
    private final List<ProfileEvent> events = new ArrayList<ProfileEvent>();

    public MonitorGroup(String name) {
        this.name = name;
    }

    public void add(ProfileEvent event) {
        events.add(event);
    }

    public String getName() {
        return name;
    }

    public List<ProfileEvent> getEvents() {
        return events;
    }
}
