package com.zendeno.core.comm.c.request;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;

import java.io.IOException;

/**
 * Asks for a reference path between two objects of the heap snapshot. The search directions are
 * tried in the order forward, backward, undirected (see PathSearch); read is not supported.
 */
public class PathRequest implements Message {
    private long fromId;
    private long toId;
    private boolean forward;
    private boolean backward;
    private boolean undirected;
    private boolean includeWeak;
    private boolean skipClasses;

    public PathRequest(long fromId, long toId, boolean forward, boolean backward, boolean undirected,
                       boolean includeWeak, boolean skipClasses) {
        this.fromId = fromId;
        this.toId = toId;
        this.forward = forward;
        this.backward = backward;
        this.undirected = undirected;
        this.includeWeak = includeWeak;
        this.skipClasses = skipClasses;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(DataWriter out, int version) throws IOException {
        out.writeLongValue(fromId);
        out.writeLongValue(toId);
        out.writeBoolean(forward);
        out.writeBoolean(backward);
        out.writeBoolean(undirected);
        out.writeBoolean(includeWeak);
        out.writeBoolean(skipClasses);
    }

    public long getFromId() {
        return fromId;
    }

    public long getToId() {
        return toId;
    }

    /**
     * Follows references from the first object toward the second.
     */
    public boolean isForward() {
        return forward;
    }

    /**
     * Follows references from the second object toward the first.
     */
    public boolean isBackward() {
        return backward;
    }

    /**
     * Walks references and referrers alike.
     */
    public boolean isUndirected() {
        return undirected;
    }

    public boolean isIncludeWeak() {
        return includeWeak;
    }

    /**
     * Stops the search at class objects.
     */
    public boolean isSkipClasses() {
        return skipClasses;
    }
}
