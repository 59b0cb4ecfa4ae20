/*
 * Shows one slot of an event's additional data, picked by the index given at construction. The
 * header, multiline flag and column type all come from the descriptor. Multiline columns get
 * priority -1 instead of 3, and the column is never optional.
 */
package com.zendeno.frontend.eventtable.columns;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.structures.AdditionalDataDescriptor;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.d.b.grid.ExpandableRow2;
import com.zendeno.frontend.k.h.probe.AbstractProbeView;

public class AdditionalDataColumn extends AbstractColumn {
    private AdditionalDataDescriptor probe;
    private int index;

    public AdditionalDataColumn(AdditionalDataDescriptor aProbe, int aIndex) {
        super(aProbe.getName());
        this.probe = aProbe;
        this.index = aIndex;
        setMultiline(aProbe.isMultiline());
        initialize();
    }

    @Override
    public Object getValue(ProbeEvent aProbeEvent) {
        // The index is fixed per instance, so each additional data slot needs its own column.
        return aProbeEvent.getAdditionalDataAt(index);
    }

    @Override
    public int getDefaultWidth() {
        return 150;
    }

    @Override
    protected int getPriority() {
        // Matches the description column's -1 for multiline text; single-line data uses 3.
        return probe.isMultiline() ? -1 : 3;
    }

    @Override
    protected boolean isOptional() {
        return false;
    }

    @Override
    public ColumnType getType() {
        return AbstractProbeView.getColumnType(probe);
    }

    @Override
    public String getPropertyName(ExpandableRow2 aExpandableRow) {
        return "additionalData";
    }
}
