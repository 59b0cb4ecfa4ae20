/*
 * Base row for a ReferenceStats value in a reference tree. Alongside the value it keeps per-row
 * state that the tree view's child loading uses: the data-set reply the row came from, whether it
 * repeats an ancestor, and whether a child load is running. When the first column is read it sets
 * the icon on the shared name renderer, taking the subclass's ancestor icon for duplicates.
 * refersTo compares the wrapped stats of two rows.
 */
package com.zendeno.frontend.heapwalker.references.views;

import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.model.ReferenceStats;
import com.zendeno.frontend.table.ExpandableValueRow;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.filter.table.MeasuredTableModel;

import javax.swing.Icon;
import javax.swing.JLabel;

public abstract class ReferenceRow extends ExpandableValueRow {

    /**
     * Reply of the request that produced this row. Its set number is reused when this row's
     * children or a refresh are requested, and it is null for rows not created by a child load.
     */
    private HeapDumpSetData reply;

    /**
     * True when the row repeats an entry already on its parent's path. It then shows the ancestor
     * icon and has no children.
     */
    private boolean duplicate;

    /**
     * Set while a child load is queued or running, so that repeated expansions do not start
     * another one. It is cleared only when the load fails.
     */
    private boolean loading;

    protected abstract Icon getNormalIcon();

    protected abstract Icon getAncestorIcon();

    public ReferenceRow(final Object refObject, final SortableTableModel tableModel) {
        super(refObject, tableModel);
    }

    public HeapDumpSetData getReply() {
        return reply;
    }

    public void setReply(final HeapDumpSetData reply) {
        this.reply = reply;
    }

    public boolean isDuplicate() {
        return duplicate;
    }

    public void setDuplicate(final boolean duplicate) {
        this.duplicate = duplicate;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(final boolean loading) {
        this.loading = loading;
    }

    @Override
    protected Object getOwnValue(final int i) {
        if (i == 0) {
            // The renderer is shared across rows, so the icon for this row is set just before its
            // first-column value is produced.
            final MeasuredTableModel model = (MeasuredTableModel) getRootModel();
            final JLabel nameRenderer = (JLabel) model.getNameRenderer();
            nameRenderer.setIcon(chooseIcon());
        }
        return super.getOwnValue(i);
    }

    private Icon chooseIcon() {
        if (duplicate) {
            return getAncestorIcon();
        }
        else {
            return getNormalIcon();
        }
    }

    /**
     * Both rows must hold ReferenceStats values, or the casts throw ClassCastException.
     */
    public boolean refersTo(final ReferenceRow referenceRow) {
        return ((ReferenceStats) getValue()).refersTo((ReferenceStats) referenceRow.getValue());
    }
}
