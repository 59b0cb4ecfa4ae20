/*
 * Base for an iterable series of probe events with a timestamp; subclasses supply the storage,
 * size and copying.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.event.BaseProbeEvent;

public abstract class ProbeSeries implements Iterable<BaseProbeEvent> {
    protected long timestamp;

    public abstract void addEvent(BaseProbeEvent event);

    public abstract int size();

    public abstract ProbeSeries copy();

    /**
     * Does nothing here; subclasses that use a depth override it.
     */
    public void setDepth(int depth) {
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
