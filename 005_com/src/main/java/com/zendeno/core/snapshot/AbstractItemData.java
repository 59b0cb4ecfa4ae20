package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.core.model.CallTree;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.core.model.TimedNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for responses that carry a list of timed items tied to an owner call tree.
 */
public abstract class AbstractItemData extends ProfilingData {

    protected ArrayList<ProfileEvent> items;
    protected final CallTree owner;

    /**
     * The item cap can be set with the system property, and defaults to 500000.
     */
    private static int maxEntries = Integer.getInteger("zendeno.maxMonitorEntries", 500000);

    protected AbstractItemData(CallTree owner) {
        this.owner = owner;
    }

    @Override
    public void readFrom(AgentEvent in, int protocolVersion) throws IOException {
        // Each read replaces the item list and does not add to the previous one.
        items = new ArrayList<ProfileEvent>();
        readItems(in, items);
    }

    protected final void readItems(AgentEvent in, List<ProfileEvent> destination) throws IOException {
        while (in.readBoolean()) {
            TimedNode timedNode = new TimedNode();
            timedNode.readFrom(in);
            // Items over the cap are still read, so the stream stays aligned, but they are
            // discarded.
            if (destination.size() < maxEntries) {
                destination.add(timedNode);
            }
        }
    }

    /**
     * The owner tree is read with null as the third argument.
     */
    protected final void readOwner(AgentEvent in, int protocolVersion) throws IOException {
        owner.readFrom(in, protocolVersion, null);
    }

    @Override
    public boolean isRequest() {
        return true;
    }

    @Override
    public boolean expectsResponse() {
        return true;
    }

    @Override
    public boolean supportsStreaming() {
        return true;
    }

    /**
     * Return true if the network data received from the profiled application was not empty.
     * @return true if there was item data
     */
    public boolean hasItems() {
        return items != null && !items.isEmpty();
    }

    /**
     * Return the call tree to which the item data is related.
     *
     * @return the owner call tree
     */
    public CallTree getOwner() {
        return owner;
    }

}
