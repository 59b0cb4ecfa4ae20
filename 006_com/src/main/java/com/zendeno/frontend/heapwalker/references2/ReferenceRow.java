/*
 * Tree table row for one reference entry, whose data is a ReferenceStats. It carries the reference
 * set data, an equivalent-ancestor flag and a selection flag, all set from outside. When column 0
 * is read, it picks the equivalent or default icon from the subclass and sets it on the model's
 * shared name renderer before returning the cell value.
 */
package com.zendeno.frontend.heapwalker.references2;

import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.model.ReferenceStats;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.frontend.history.table.TableModelAdapter;
import com.zendeno.frontend.i.a.table.AbstractMetricTableModel;

import javax.swing.Icon;
import javax.swing.JLabel;

public abstract class ReferenceRow extends TableModelAdapter {
    private HeapDumpSetData referenceInfo;
    private boolean equivalentAncestor;
    private boolean selected;

    public ReferenceRow(Object o, MonitorTableModel mtm) {
        super(o, mtm);
    }

    protected abstract Icon getDefaultIcon();

    protected abstract Icon getEquivalentIcon();

    public HeapDumpSetData getReferenceInfo() {
        return referenceInfo;
    }

    public void setReferenceInfo(HeapDumpSetData referenceInfo) {
        this.referenceInfo = referenceInfo;
    }

    public boolean isEquivalentAncestor() {
        return equivalentAncestor;
    }

    public void setEquivalentAncestor(boolean equivalentAncestor) {
        this.equivalentAncestor = equivalentAncestor;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    protected Object getCellValue(int i) {
        // The name renderer is shared across rows, so the icon is set on every read of column 0 to
        // match this row.
        if(i == 0)
            ((JLabel) ((AbstractMetricTableModel) getModel()).getNameRenderer()).setIcon(currentIcon());

        return super.getCellValue(i);
    }

    private Icon currentIcon() {
        if(equivalentAncestor)
            return getEquivalentIcon();
        else
            return getDefaultIcon();
    }

    public boolean isSameKind(ReferenceRow other) {
        // Both rows' data must be ReferenceStats, or the casts fail.
        return ((ReferenceStats) getData()).isSameField((ReferenceStats) other.getData());
    }
}
