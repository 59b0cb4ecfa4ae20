/*
 * Column for one payload field. The header comes from the field's name, the cell type from
 * AbstractProbeView.getColumnType, and the value from the counter's payload array at the given
 * index. Width is 150 and max rows is 5.
 */
package com.zendeno.frontend.events.columns;

import com.zendeno.agent.probe.structures.PayloadField;
import com.zendeno.core.model.SampleCounter;
import com.zendeno.frontend.history.table.ColumnType;
import com.zendeno.frontend.i.f.probeview.AbstractProbeView;

public class ValueColumn extends BaseColumn {
    private int index;
    private PayloadField structure;

    public ValueColumn(int index, PayloadField structure) {
        super(structure.getName());
        this.index = index;
        this.structure = structure;
        init();
    }

    @Override
    protected boolean shouldInit() {
        return false;
    }

    /**
     * A null payload gives a null cell. A payload shorter than index plus one throws
     * ArrayIndexOutOfBoundsException, so index must stay within the payload's length.
     */
    public Object getValue(SampleCounter counter) {
        Object[] arr = counter.getPayload();
        return arr == null ? null : arr[index];
    }

    @Override
    public ColumnType getCellType() {
        return AbstractProbeView.getColumnType(structure);
    }

    @Override
    protected int getDefaultWidth() {
        return 150;
    }

    @Override
    protected int getMaxRows() {
        return 5;
    }

    @Override
    public Object getCellValue(Object o) {
        return getValue((SampleCounter) o);
    }
}
