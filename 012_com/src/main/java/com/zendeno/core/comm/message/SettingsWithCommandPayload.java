/*
 * Extends the settings payload with a collection config and a flag, both written after all the
 * parent's fields. It passes null entries up, so the parent always sends an entry count of 0.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.model.CallTreeNode;

import java.io.IOException;
import java.util.Set;

public class SettingsWithCommandPayload extends ProbeSettingsPayload {
    private CollectionConfig command;
    private boolean flag;

    public SettingsWithCommandPayload(boolean enabled, AggregationSettings mode, Set<Long> ids, CallTreeNode filter, ThreadStatus2 settings, CollectionConfig filterSettings, boolean flag) {
        super(enabled, mode, ids, filter, null, settings);
        this.command = filterSettings;
        this.flag = flag;
    }

    public void writeTo(DataWriter dataWriter) throws IOException {
        super.writeTo(dataWriter);

        // command and its source must both be non-null; only command's enabled state and its
        // source id are sent.
        dataWriter.writeBoolean(command.isEnabled());
        dataWriter.writeInt(command.getSource().getId());

        dataWriter.writeBoolean(flag);
    }
}
