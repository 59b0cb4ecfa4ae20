/*
 * Collects six flags, three ints and a list of named entries through setters, then writes them in
 * a fixed order. There are no getters, so the values leave this object only through writeTo.
 * readFrom always throws UnsupportedOperationException.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.agent.io.ObjectReadable;

import java.io.IOException;
import java.util.List;

/**
 * Recording parameters that are sent along with the session configuration.
 */
public class RecordingParameters implements ObjectReadable {
    private boolean enabledA;
    private boolean enabledB;
    private boolean enabledC;
    private boolean enabledD;
    private boolean enabledE;
    private boolean enabledF;
    private int depth;
    private int limit;
    private int interval;
    private List<RecordingEntry> entries;

    public void setEnabledF(boolean enabledF) {
        this.enabledF = enabledF;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setEnabledA(boolean enabledA) {
        this.enabledA = enabledA;
    }

    public void setEnabledB(boolean enabledB) {
        this.enabledB = enabledB;
    }

    public void setEnabledC(boolean enabledC) {
        this.enabledC = enabledC;
    }

    public void setEnabledD(boolean enabledD) {
        this.enabledD = enabledD;
    }

    public void setEnabledE(boolean enabledE) {
        this.enabledE = enabledE;
    }

    public void setEntries(List<RecordingEntry> entries) {
        this.entries = entries;
    }

    @Override
    public void readFrom(AgentEvent event, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeTo(DataCursor dataCursor, int version) throws IOException {
        // The wire order differs from the field order: A, C, B, F, depth, D, limit, interval, E.
        // Only these lines fix that order, so swapping two writes changes which value lands in
        // which slot.
        dataCursor.writeBoolean(enabledA);
        dataCursor.writeBoolean(enabledC);
        dataCursor.writeBoolean(enabledB);
        dataCursor.writeBoolean(enabledF);
        dataCursor.writeInt(depth);
        dataCursor.writeBoolean(enabledD);
        dataCursor.writeInt(limit);
        dataCursor.writeInt(interval);
        dataCursor.writeBoolean(enabledE);
        // Null and an empty list both write a count of 0.
        if (entries == null) {
            dataCursor.writeInt(0);
        } else {
            dataCursor.writeInt(entries.size());
            // Each entry goes out as its name through writeUTF, then flagB, then flagC.
            for (RecordingEntry entry : entries) {
                dataCursor.writeUTF(entry.name);
                dataCursor.writeBoolean(entry.flagB);
                dataCursor.writeBoolean(entry.flagC);
            }
        }
    }

    /**
     * Plain holder whose package-private fields writeTo reads directly.
     */
    public static class RecordingEntry {
        String name;
        boolean flagB;
        boolean flagC;

        public RecordingEntry(String name, boolean flagB, boolean[] paths) {
            this.name = name;
            this.flagB = flagB;
            // Only the first element of paths is kept. For example, {true, false} gives true,
            // while null or an empty array gives false.
            this.flagC = paths != null && paths.length > 0 ? paths[0] : false;
        }
    }
}
