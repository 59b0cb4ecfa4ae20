/*
 * Event describing what happened on the agent connection. Its EventType names the kind, and the
 * constructor used decides whether the event carries a Response payload or progress figures. The
 * nested EventType lists fourteen kinds, with ordinals 0 to 13. Progress events are always typed
 * PROGRESS_INFO and carry no Response. Events from the payload constructor leave progressState
 * null and both progress numbers at 0.
 */
package com.zendeno.core.comm.event;

import com.zendeno.core.comm.reply.Response;

import java.util.EventObject;

public class AgentComEvent extends EventObject {
    /**
     * Enum-style set of connection event kinds built on the Enum_ base; values() hands out a copy
     * of EVENT_TYPES, so callers cannot change the shared array.
     */
    public static final class EventType extends net.sf.retrotranslator.runtime.java.lang.Enum_<EventType> {
        public static final EventType UNRECOVERABLE_ERROR = new EventType("UNRECOVERABLE_ERROR", 0);
        public static final EventType CONNECTION_ESTABLISHED = new EventType("CONNECTION_ESTABLISHED", 1);
        public static final EventType PARAMETERS_SET = new EventType("PARAMETERS_SET", 2);
        public static final EventType CONNECTION_LOST = new EventType("CONNECTION_LOST", 3);
        public static final EventType DATA_AVAILABLE = new EventType("DATA_AVAILABLE", 4);
        public static final EventType RETRYING = new EventType("RETRYING", 5);
        public static final EventType UNKNOWN_HOST = new EventType("UNKNOWN_HOST", 6);
        public static final EventType NO_VALID_PORT = new EventType("NO_VALID_PORT", 7);
        public static final EventType TIMED_OUT = new EventType("TIMED_OUT", 8);
        public static final EventType INVALID_LICENSE = new EventType("INVALID_LICENSE", 9);
        public static final EventType WRONG_LIBRARY_VERSION = new EventType("WRONG_LIBRARY_VERSION", 10);
        public static final EventType INVALID_LIBRARY_VERSION_ANSWER = new EventType("INVALID_LIBRARY_VERSION_ANSWER", 11);
        public static final EventType VM_STATE_CHANGED = new EventType("VM_STATE_CHANGED", 12);
        public static final EventType PROGRESS_INFO = new EventType("PROGRESS_INFO", 13);
        private static final EventType[] EVENT_TYPES = {UNRECOVERABLE_ERROR, CONNECTION_ESTABLISHED, PARAMETERS_SET,
                CONNECTION_LOST, DATA_AVAILABLE, RETRYING, UNKNOWN_HOST, NO_VALID_PORT, TIMED_OUT, INVALID_LICENSE,
                WRONG_LIBRARY_VERSION, INVALID_LIBRARY_VERSION_ANSWER, VM_STATE_CHANGED, PROGRESS_INFO};

        public static EventType[] values() {
            return EVENT_TYPES.clone();
        }

        public static EventType valueOf(String s) {
            return (EventType) net.sf.retrotranslator.runtime.java.lang.Enum_.valueOf(EventType.class, s);
        }

        private EventType(String s, int i) {
            super(s, i);
        }

        static {
            // Registration runs after EVENT_TYPES is assigned; if this block moved above that
            // field, values() would try to clone a null array.
            net.sf.retrotranslator.runtime.java.lang.Enum_.setEnumConstants(EventType.class, values());
        }
    }

    private EventType type;
    private Response data;
    private ProgressState progressState;
    private int progress;
    private int maxProgress;

    /**
     * Payload constructor. data may be null, in which case toString shows only the type.
     */
    public AgentComEvent(Object source, EventType type, Response data) {
        super(source);
        this.type = type;
        this.data = data;
    }

    /**
     * Fixes the type to PROGRESS_INFO and leaves data null, so getData returns null for every
     * progress event.
     */
    public AgentComEvent(Object source, ProgressState progressState, int progress, int maxProgress) {
        super(source);
        this.progressState = progressState;
        this.progress = progress;
        this.maxProgress = maxProgress;
        this.type = EventType.PROGRESS_INFO;
    }

    public EventType getType() {
        return type;
    }

    public Response getData() {
        return data;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public ProgressState getProgressState() {
        return progressState;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Prints only the payload's class, not its contents, for example AgentComEvent:
     * DATA_AVAILABLE, data: followed by the class.
     */
    public String toString() {
        return "AgentComEvent: " + type + (data == null ? "" : (", data: " + data.getClass()));
    }
}
