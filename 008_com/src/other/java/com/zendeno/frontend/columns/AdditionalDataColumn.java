/*
 * Shows one slot of each event's additional-data array, chosen by the index given at construction.
 * The descriptor supplies the header name and, through ProbeTableView, the column's value kind.
 * initialize() is called only after both fields are assigned.
 */
package com.zendeno.frontend.columns;

import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.structures.AdditionalDataDescriptor;
import com.zendeno.frontend.table.ColumnType;
import com.zendeno.frontend.table.ExpandableValueRow;
import com.zendeno.frontend.probeviews.ProbeTableView;

public class AdditionalDataColumn extends ProbeColumn {
    private AdditionalDataDescriptor probeStructure;

    /**
     * Position in the event's additional-data array. It must be below that array's length for
     * every event, because getValue reads it without a bounds check.
     */
    private int dataIndex;

    public AdditionalDataColumn(AdditionalDataDescriptor probeStructure, int dataIndex) {
        super(probeStructure.getName());
        this.probeStructure = probeStructure;
        this.dataIndex = dataIndex;

        initialize();
    }

    @Override
    protected boolean needsInit() {
        return false;
    }

    @Override
    public Object getValue(BaseProbeEvent e) {
        Object[] additionalData = e.getAdditionalData();
        // Events that carry no additional data produce an empty cell rather than an exception.
        if (additionalData == null) {
            return null;
        }
        return additionalData[dataIndex];
    }

    @Override
    public int getMinWidth() {
        return 150;
    }

    @Override
    protected ColumnType getColumnType() {
        return ProbeTableView.getValueKind(probeStructure);
    }

    @Override
    public String getExportName(ExpandableValueRow row) {
        // Every instance exports under this same name, whatever its index or descriptor.
        return "additionalData";
    }
}
