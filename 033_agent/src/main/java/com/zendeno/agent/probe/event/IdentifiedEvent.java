package com.zendeno.agent.probe.event;

/**
 * An event with an explicitly set control object id.
 */
public class IdentifiedEvent extends CustomEvent {
    /**
     * This field is set by readFields through setControlObjectId and written back by
     * CustomEvent.write.
     */
    private int controlObjectId;

    IdentifiedEvent(int type) {
        super(type);
    }

    public int getControlObjectId() {
        return controlObjectId;
    }

    /**
     * Sets the id of the control object.
     */
    public void setControlObjectId(int controlObjectId) {
        this.controlObjectId = controlObjectId;
    }
}
