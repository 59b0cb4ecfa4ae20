/*
 * A non-sortable grid column bound to one probe: each snapshot's value is read from the position
 * probeIndex, and the display type comes from the probe via AbstractDataView. The probe's
 * highlighted flag sets the column's highlighting, its precision (-1 instead of 5) and whether it
 * reports itself as a control object.
 */
package com.zendeno.frontend.columns3;

import com.zendeno.agent.probe.structures.ProbeTelemetry;
import com.zendeno.core.telemetry.TelemetrySnapshot;
import com.zendeno.frontend.grid.ColumnType;
import com.zendeno.frontend.controlobjects.base.AbstractDataView;

public class ControlObjectDataRow extends BaseColumn {
    private int probeIndex;
    private ProbeTelemetry probe;

    public ControlObjectDataRow(int probeIndex, ProbeTelemetry probe) {
        super(probe.getName());
        this.probeIndex = probeIndex;
        this.probe = probe;
        // The highlighted flag is copied once here, while getPrecision and isControlObject read it
        // from the probe on each call.
        setHighlighted(probe.isHighlighted());
        // An empty footer leaves the default footer from BaseColumn unchanged.
        if (!probe.getFooter().isEmpty())
            setFooter(probe.getFooter());

        // Called after both fields are assigned, because overrides such as getPrecision and
        // getDataType read probe.
        initialize();
    }

    @Override
    protected boolean isSortable() {
        return false;
    }

    @Override
    public Object getValue(TelemetrySnapshot snapshot) {
        // probeIndex is the position of this probe's value inside the snapshot.
        return snapshot.getValueAt(probeIndex);
    }

    @Override
    public ColumnType getDataType() {
        return AbstractDataView.toValueType(probe);
    }

    @Override
    protected int getWidth() {
        return 150;
    }
    
    @Override
    protected int getPrecision() {
        return probe.isHighlighted() ? -1 : 5;
    }
    
    @Override
    public boolean isControlObject() {
        return probe.isHighlighted();
    }
}
