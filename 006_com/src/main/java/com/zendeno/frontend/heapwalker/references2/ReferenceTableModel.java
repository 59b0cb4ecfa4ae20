package com.zendeno.frontend.heapwalker.references2;

import com.zendeno.core.model.ReferenceStats;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.SnapshotView;
import com.zendeno.frontend.history.model.table.TableOwner;
import com.zendeno.frontend.views.memory.heapwalker.AbstractHeapTableModel;

/**
 * Table model over ReferenceStats rows; a flat list shown as a tree, since no row has children.
 */
public class ReferenceTableModel extends AbstractHeapTableModel {
    private ReferenceTableModel linkedModel;

    public ReferenceTableModel(ReferencesTreeView owner) {
        super(owner);
    }

    /**
     * The table owner is always a ReferencesTreeView, so this cast holds.
     */
    public ReferencesTreeView getCountStat() {
        return (ReferencesTreeView) super.getTableOwner();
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
        // Indexes past the end yield null instead of throwing.
        if(rowIndex >= getRowCount())
            return null;

        Object o = getRowObject(rowIndex);
        if(columnIndex == 0) {
            // Names follow the snapshot view's current naming mode, qualification and detail
            // level, so they change when those settings do.
            SnapshotView view = ((FrontendFrame) getCountStat().getSession()).getSessionView();
            return ((ReferenceStats) o).describe(view.getNamingMode(), view.getQualification(), view.getDetailLevel()).getText();
        }
        return super.getValueAt(rowIndex, columnIndex);
    }

    protected String getNameColumnTitle() {
        return "Reference type";
    }

    protected String getCountColumnTitle() {
        return "Object count";
    }

    /**
     * No rows expand in this model.
     */
    protected boolean hasChildren(Object o) {
        return false;
    }

    protected String getRowName(Object o) {
        SnapshotView view = ((FrontendFrame) getCountStat().getSession()).getSessionView();
        return ((ReferenceStats) o).describe(view.getNamingMode(), view.getQualification(), view.getDetailLevel()).getText();
    }

    protected long getCount(Object o) {
        return ((ReferenceStats) o).getCount();
    }

    protected long getSize(Object o) {
        return ((ReferenceStats) o).getSize();
    }

    // A linked model, when set, supplies the base value instead of this model
    protected long computeBaseValue(long value) {
        // Lets two models share one base, so percentages in both refer to the same total.
        if(linkedModel != null)
            return linkedModel.getBaseValue();

        return super.computeBaseValue(value);
    }

    public TableOwner getTableOwner() {
        return getCountStat();
    }
}
