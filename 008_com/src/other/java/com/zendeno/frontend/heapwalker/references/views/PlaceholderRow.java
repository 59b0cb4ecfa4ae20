/*
 * Placeholder child that a reference tree puts under an expandable row. Its first column says
 * whether the profiled session is still connected, and it sets the matching icon on the shared
 * name renderer of the model it belongs to. That model is found by climbing to the row's top-level
 * ancestor.
 */
package com.zendeno.frontend.heapwalker.references.views;

import com.jidesoft.grid.DefaultExpandableRow;
import com.jidesoft.grid.RootExpandableRow;
import com.jidesoft.grid.Row;
import com.zendeno.frontend.SessionViewPanel;
import com.zendeno.frontend.table.ExpandableValueRow;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.heap.views.ReferencesView;
import com.zendeno.frontend.filter.table.MeasuredTableModel;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * Dummy leaf row that is added as the only child of a row before its actual child rows are loaded.
 * <p>
 * It shows whether the child rows are being calculated or cannot be loaded anymore.
 * </p>
 */
public class PlaceholderRow extends DefaultExpandableRow {

    private ReferencesView context;

    public PlaceholderRow(final ReferencesView context) {
        this.context = context;
    }

    @Override
    public Object getValueAt(final int i) {
        // The icon is set on the shared renderer each time the first column is read, so the icon
        // of the previously rendered row does not remain.
        if (i == 0) {
            final Icon icon;
            final String text;
            if (context.getWorkspace().getHeapWalker().getApplication().getSession().isConnected()) {
                icon = SessionViewPanel.expectingIcon;
                text = "Calculating ...";
            }
            else {
                icon = SessionViewPanel.detachedIcon;
                text = "Further reference information is unavailable because the profiled JVM has terminated";
            }
            final JLabel nameRenderer = (JLabel) ((MeasuredTableModel) getOwnerRow()).getNameRenderer();
            nameRenderer.setIcon(icon);
            return text;
        }
        else {
            // Columns other than the first stay empty.
            return null;
        }
    }

    /**
     * Follows parent links until the parent is the RootExpandableRow, then treats that top-level
     * row as an ExpandableValueRow and returns its model. This assumes the placeholder sits below
     * such a row.
     */
    private SortableTableModel getOwnerRow() {
        Row row = this;
        while (true) {
            if (row.getParent() instanceof RootExpandableRow) {
                break;
            }
            row = (Row) row.getParent();
        }
        return ((ExpandableValueRow) row).getModel();
    }
}
