/*
 * Profiling message for current locking. After the base class reads the event entries, readBody
 * fills the owner from the same stream. The second constructor sets the entries directly, without
 * reading anything.
 */
package com.zendeno.core.data;

import com.zendeno.agent.protocol.ProtocolInputStream;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.core.model.MonitorTreeInfo;

import java.io.IOException;
import java.util.ArrayList;

public class CurrentLockingData extends ProfilingMessage {
    public CurrentLockingData(MonitorTreeInfo owner) {
        super(owner);
    }

    public CurrentLockingData(MonitorTreeInfo owner, ArrayList<ProfileEvent> entries) {
        this(owner);
        // The given list reference is stored as the entries field, and getEntries returns that
        // same reference.
        this.entries = entries;
    }

    @Override
    public void readFrom(ProtocolInputStream iStream, int protocolVersion) throws IOException {
        super.readFrom(iStream, protocolVersion);
        readBody(iStream, protocolVersion);
    }

    public ArrayList<ProfileEvent> getEntries() {
        return entries;
    }
}
