/*
 * Table model for ReferenceStats entries. The first column shows each entry's name, resolved
 * against the session's class and thread maps. The count and size columns come straight from the
 * stats, and no entry is ever filtered out. Column titles and alternate-row rendering are fixed
 * here; all other columns are delegated to SizedTableModel.
 */
package com.zendeno.frontend.heapwalker.references.views;

import com.zendeno.core.model.ReferenceStats;
import com.zendeno.frontend.SessionViewPanel;
import com.zendeno.frontend.heap.views.SizedTableModel;

public class ReferenceTableModel extends SizedTableModel {

    /**
     * Owning tree view, used to reach the application's view state for name resolution.
     */
    protected ReferenceTreeView owner;

    public ReferenceTableModel(final ReferenceTreeView owner) {
        super(owner);
        this.owner = owner;
    }

    @Override
    protected boolean usesAlternateRows() {
        return true;
    }

    @Override
    public boolean usesAltRenderer() {
        return true;
    }

    @Override
    public Object getValueAt(final int rowIndex, final int columnIndex) {
        // Returns null rather than failing when asked for a row beyond the current count.
        if (rowIndex >= getRowCount()) {
            return null;
        }

        final Object obj = getRow(rowIndex);
        if (columnIndex == 0) {
            final SessionViewPanel sessionViewPanel = owner.getApplication().getViewState();
            // Uses the same resolution as getRowName, so the displayed text and the row name
            // agree.
            return ((ReferenceStats) obj).resolveName(sessionViewPanel.getClassesById(), sessionViewPanel.getThreadsById()).getText();
        }
        else {
            return super.getValueAt(rowIndex, columnIndex);
        }
    }

    @Override
    protected String getFirstColumnName() {
        return "Reference type";
    }

    @Override
    protected String getCountColumnName() {
        return "Object count";
    }

    @Override
    protected boolean isFiltered(final Object refObject) {
        // No reference entry is ever hidden.
        return false;
    }

    @Override
    protected String getRowName(final Object obj) {
        final SessionViewPanel sessionViewPanel = owner.getApplication().getViewState();
        return ((ReferenceStats) obj).resolveName(sessionViewPanel.getClassesById(),
                sessionViewPanel.getThreadsById()).getText();
    }

    @Override
    protected long getInstanceCount(final Object obj) {
        return ((ReferenceStats) obj).getCount();
    }

    @Override
    protected long getInstanceSize(final Object obj) {
        return ((ReferenceStats) obj).getSizeBytes();
    }
}
