/*
 * Count-or-size table model whose rows are ReferenceStats. The name column and row names come from
 * describing each ReferenceStats against the session view's index and maps; count and size come
 * straight from the stats. Another model can be linked so that its sum replaces the base in
 * scaleValue.
 */
package com.zendeno.frontend.heapwalker.references2;

import com.zendeno.core.model.ReferenceStats;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.SnapshotView;
import com.zendeno.frontend.i.a.table.CountOrSizeModel;

public class ReferenceTableModel extends CountOrSizeModel {
    private ReferenceTableModel linkedModel;

    public ReferenceTableModel(ReferencesTreeView owner) {
        super(owner, true);
    }

    public ReferencesTreeView getCountStat() {
        // The controller is the ReferencesTreeView passed to the constructor, so the cast holds.
        return (ReferencesTreeView) getController();
    }

    public void setLinkedModel(ReferenceTableModel linkedModel) {
        this.linkedModel = linkedModel;
    }

    protected boolean isReferenceModel() {
        return true;
    }

    public boolean isTreeModel() {
        return true;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        // An index past the last row returns null before getRow is reached.
        if(rowIndex >= getRowCount())
            return null;

        Object o = getRow(rowIndex);
        if(columnIndex == 0) {
            SnapshotView view = ((FrontendFrame) getCountStat().getSession()).getSessionView();
            // Builds the same description as getRowName, rebuilt on each read.
            return ((ReferenceStats) o).describe(view.getIndex(), view.getPrimaryMap(), view.getPropertyMap()).getText();
        }
        return super.getValueAt(rowIndex, columnIndex);
    }

    protected String getNameHeader() {
        return "Reference type";
    }

    protected String getCountLabel() {
        return "Object count";
    }

    /**
     * No rows expand in this model, so none is hidden.
     */
    protected boolean isHidden(Object o) {
        return false;
    }

    /**
     * Reference rows carry no secondary value.
     */
    protected long getSecondaryValue(Object o) {
        return 0;
    }

    protected String getRowName(Object o) {
        SnapshotView view = ((FrontendFrame) getCountStat().getSession()).getSessionView();
        return ((ReferenceStats) o).describe(view.getIndex(), view.getPrimaryMap(), view.getPropertyMap()).getText();
    }

    protected long getCountValue(Object o) {
        return ((ReferenceStats) o).getCount();
    }

    protected long getSizeValue(Object o) {
        return ((ReferenceStats) o).getSizeBytes();
    }

    // A linked model, when set, supplies the base value instead of this model
    protected long scaleValue(long value) {
        if(linkedModel != null)
            return linkedModel.getSumValue();

        return super.scaleValue(value);
    }

    public ReferencesTreeView getTableOwner() {
        return getCountStat();
    }
}
