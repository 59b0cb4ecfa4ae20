/*
 * Abstract response that, after the base fields, merges a list of InstanceCounter records into a
 * set that persists across reads.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.comm.PacketReader;
import com.zendeno.core.model.InstanceCounter;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public abstract class HeapReply extends BaseResponse {
    private Set<InstanceCounter> instances = new HashSet<InstanceCounter>();

    public Set<InstanceCounter> getInstances() {
        return instances;
    }

    /**
     * The list ends at the first marker byte other than 1. Matching an earlier entry depends on
     * InstanceCounter's equals and hashCode, since remove is followed by a conditional add.
     */
    protected static void readInstances(PacketReader r, Set<InstanceCounter> instances) throws IOException {
        while (r.readByte() == 1) {
            InstanceCounter counter = new InstanceCounter();
            counter.readFrom(r);
            // replace the previous entry; counters that dropped to zero are removed
            instances.remove(counter);
            if (counter.getInstanceCount() > 0) {
                instances.add(counter);
            }
        }
    }

    @Override
    public void readFrom(PacketReader r) throws IOException {
        // The base fields come first in the stream, so they must be consumed before the counters.
        super.readFrom(r);
        readInstances(r, instances);
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public boolean isComposite() {
        return true;
    }
}
