/*
 * Lists recorded Probe2 entries in a RecordTable, describing each entry by its toString and
 * supplying a fixed bracketed text as the empty message.
 */
package com.zendeno.frontend.probes;

import com.zendeno.frontend.ui.table.records.RecordTable;
import com.zendeno.model.Probe2;

public class EmptyProbeView extends RecordTable<Probe2> {

    public EmptyProbeView() {
        super(Probe2.class);
    }

    @Override
    protected String describe(Probe2 probe) {
        return probe.toString();
    }

    @Override
    protected String getEmptyMessage() {
        return "[no probes were recorded]";
    }

}
