package com.zendeno.core.calltree;

import com.zendeno.agent.probe.structures.EventData;

/**
 * One control object or event of a probe as shown in the control objects table, the probe time
 * line and the tracker: its id, the number shown to the user, its description and its time span.
 */
public class ProbeEntry extends EventData {
    private final Long id;
    private final int displayId;
    private final String description;
    private long manualTime;

    public ProbeEntry(Long id, int displayId, String description, long startTime, long endTime) {
        super(startTime, endTime);
        this.id = id;
        this.displayId = displayId;
        this.description = description;
    }

    public Long getId() {
        return id;
    }

    /**
     * The id as shown to the user.
     */
    public int getDisplayId() {
        return displayId;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The time of the manual recording start the entry belongs to; 0 if there is none.
     */
    public void setManualTime(long manualTime) {
        this.manualTime = manualTime;
    }

    /**
     * The description, so that filtering by an entry matches what its row shows.
     */
    @Override
    public String toString() {
        return description;
    }
}
