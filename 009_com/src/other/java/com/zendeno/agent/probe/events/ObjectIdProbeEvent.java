/*
 * Stores the control object id, so the id survives readFields and writeEvent instead of being
 * dropped by the base no-op.
 */
package com.zendeno.agent.probe.events;

public class ObjectIdProbeEvent extends BaseProbeEvent {
    private int controlObjectId;

    ObjectIdProbeEvent(int type) {
        super(type);
    }

    @Override
    public int getControlObjectId() {
        return this.controlObjectId;
    }

    @Override
    public void setControlObjectId(int aId) {
        this.controlObjectId = aId;
    }
}
