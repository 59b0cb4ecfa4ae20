/*
 * Reads a named probe's data into the connection's shared call tree. The probe name comes first,
 * then a flag. When the flag is set, the stream holds an extra block for one probe name, then
 * descriptors registered on the store, then a call tree read through the store's CallTreeBuilder.
 * getProbe stays null for any other name or when the flag is false.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.jdbc.ConnectionLeakProbe;
import com.zendeno.core.analysis.BaseConnection;
import com.zendeno.core.heap2.CallTreeBuilder;

import java.io.IOException;

public class JdbcSection extends ProfilingData {
    private final BaseConnection store;
    private String probeName;
    private ProbeBase.SpecialDataIo probe;

    public JdbcSection(final BaseConnection store) {
        this.store = store;
    }

    public String getProbeName() {
        return this.probeName;
    }

    public CallTreeBuilder getContext() {
        return this.store.getCallTreeBuilder();
    }

    @Override
    public void read(final DataReader reader, final int proxyVersion) throws IOException {
        this.probeName = reader.readUTF();
        if (reader.readBoolean()) {
            // Only builtin.JdbcProbe reads its special block before the descriptors. Other names
            // go straight to the descriptors, so the reads must follow this order to stay aligned
            // with the stream.
            if (this.probeName.equals("builtin.JdbcProbe")) {
                (this.probe = new ConnectionLeakProbe()).readSpecial(reader, null, this.store, Integer.MAX_VALUE);
            }
            ProbeHandler.readDescriptors(reader, this.store);
            this.getContext().readTree(reader, proxyVersion, null);
        }
    }

    public ProbeBase.SpecialDataIo getProbe() {
        return this.probe;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public boolean hasResult() {
        return true;
    }

    @Override
    public boolean isSynchronous() {
        return true;
    }
}
