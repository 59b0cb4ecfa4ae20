/*
 * Event object passed from agent communication to listeners. It carries an EventType and,
 * depending on the constructor, either LoadData with an optional message or a ProgressInfo.
 */
package com.zendeno.core.events;

import com.zendeno.core.settings.data.LoadData;

import java.util.EventObject;

public class AgentComEvent extends EventObject {
    public enum EventType {
        UNRECOVERABLE_ERROR(true),
        CONNECTION_ESTABLISHED,
        PARAMETERS_SET,
        CONNECTION_LOST(true),
        DATA_AVAILABLE,
        RETRYING,
        UNKNOWN_HOST(true),
        SSH_ERROR(true),
        SSH_CANCEL(true),
        NO_VALID_PORT(true),
        TIMED_OUT(true),
        INVALID_LICENSE(true),
        WRONG_LIBRARY_VERSION(true),
        INVALID_LIBRARY_VERSION_ANSWER(true),
        PROGRESS_INFO,
        RETRANSFORMATION_INCOMPLETE,
        COMMAND_PROCESSED,
        BACKGROUND_ERROR,
        COMMAND_SUPERSEDED,
        ALREADY_DISCONNECTED(true);

        /**
         * Stays false for constants declared without an argument, because the no-argument
         * constructor leaves the default in place; isError is therefore true only for the
         * constants marked true.
         */
        private boolean error;

        EventType(boolean error) {
            this.error = error;
        }

        EventType() {
        }

        public boolean isError() {
            return error;
        }
    }

    private final EventType eventType;
    private final LoadData data;
    private final ProgressInfo progressInfo;
    /**
     * Only the four-argument constructor sets this, so it is null for events built by the other
     * two constructors.
     */
    private String message;

    public AgentComEvent(Object source, EventType eventType, LoadData data) {
        super(source);
        this.eventType = eventType;
        this.data = data;
        progressInfo = null;
    }

    public AgentComEvent(Object source, EventType eventType, LoadData data, String message) {
        super(source);
        this.eventType = eventType;
        this.data = data;
        this.message = message;
        progressInfo = null;
    }

    /**
     * Progress events always use PROGRESS_INFO and carry no LoadData or message.
     */
    public AgentComEvent(Object source, ProgressInfo progressInfo) {
        super(source);
        this.progressInfo = progressInfo;
        eventType = EventType.PROGRESS_INFO;
        data = null;
    }

    public EventType getEventType() {
        return eventType;
    }

    public LoadData getData() {
        return data;
    }

    public ProgressInfo getProgressInfo() {
        return progressInfo;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Prints only the class of the data, not its contents, and omits it when data is null.
        return "AgentComEvent: " + eventType + (data == null ? "" : ", data: " + data.getClass());
    }
}
