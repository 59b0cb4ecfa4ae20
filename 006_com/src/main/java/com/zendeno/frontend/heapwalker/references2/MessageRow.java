/*
 * Placeholder row in the reference tree that shows a status message in its first column. While the
 * session is running it shows a calculating message; otherwise it explains that the JVM has
 * terminated. It sets the matching icon on the name renderer of the model that owns the top-level
 * row above it.
 */
package com.zendeno.frontend.heapwalker.references2;

import com.jidesoft.grid.DefaultExpandableRow;
import com.jidesoft.grid.RootExpandableRow;
import com.jidesoft.grid.Row;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.SnapshotView;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.frontend.history.table.TableModelAdapter;
import com.zendeno.frontend.i.a.table.AbstractMetricTableModel;
import com.zendeno.frontend.selection.view.AbstractSelectionPanel;

import javax.swing.Icon;
import javax.swing.JLabel;

public class MessageRow extends DefaultExpandableRow {
    private AbstractSelectionPanel treeOwner;

    public MessageRow(AbstractSelectionPanel treeOwner) {
        this.treeOwner = treeOwner;
    }

    public Object getValueAt(int i) {
        if(i == 0) {
            Icon icon = null;
            String message = null;
            if(((FrontendFrame) treeOwner.getView().getHeapWalker().getSession()).getSessionControl().isRunning()) {
                icon = SnapshotView.expectingIcon;
                message = "Calculating ...";
            }
            else {
                icon = SnapshotView.detachedIcon;
                message = "Further reference information is unavailable because the profiled JVM has terminated";
            }

            ((JLabel) ((AbstractMetricTableModel) findRootPanel()).getNameRenderer()).setIcon(icon);
            return message;
        }
        else
            return null;
    }

    private MonitorTableModel findRootPanel() {
        // Climbs until the parent is the root. For example, with root > row A > this message, r
        // moves to A and A's model is returned. The row directly under the root must be a
        // TableModelAdapter, so a message row cannot sit directly under the root.
        Row r = this;
        while(!(r.getParent() instanceof RootExpandableRow))
            r = (Row) r.getParent();
        return ((TableModelAdapter) r).getModel();
    }
}
