/*
 * Immutable notification holding one progress report: an event id, the ProgressState phase and a
 * progress value, plus optional message text. Listeners read it through the getters, and the
 * EventObject source names the sender. No field changes after construction, since there are no
 * setters.
 */
package com.zendeno.core.comm.event;

import java.util.EventObject;

public class ProgressAvailableEvent extends EventObject {
    private int eventId;
    private ProgressState progressState;
    private int progress;
    private String message;

    /**
     * Leaves message null; the five-argument constructor chains here and then sets it.
     */
    public ProgressAvailableEvent(Object source, int eventId, ProgressState progressState, int progress) {
        super(source);
        this.eventId = eventId;
        this.progressState = progressState;
        this.progress = progress;
    }

    /**
     * Also carries the agent's message text for the report; null when the agent sent none.
     */
    public ProgressAvailableEvent(Object source, int eventId, ProgressState progressState, int progress, String message) {
        this(source, eventId, progressState, progress);
        this.message = message;
    }

    public int getEventId() {
        return eventId;
    }

    public ProgressState getProgressState() {
        return progressState;
    }

    public int getProgress() {
        return progress;
    }

    public String getMessage() {
        return message;
    }

    public String toString() {
        return "ProgressAvailableEvent{" +
                "eventId=" + eventId +
                ", progressState=" + progressState +
                ", progress=" + progress +
                '}';
    }
}
