/*
 * Re-enables the owner's source and bytecode actions when a row becomes selected while the source
 * action is disabled; it never disables them, which ClassesView.updateButtons does for groups and
 * multiple selections.
 */
package com.zendeno.frontend.heapwalker2;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class EnableOnSelectionListener implements ListSelectionListener {
    final JTable table;

    final ClassTableView view;

    EnableOnSelectionListener(ClassTableView tableView, JTable table) {
        this.view = tableView;
        this.table = table;
    }

    @Override
    public void valueChanged(ListSelectionEvent ev) {
        if (!view.owner.referenceView.isEnabled() && table.getSelectedRow() > -1) {
            view.owner.referenceView.setEnabled(true);
            view.owner.referenceActions.setEnabled(true);
        }
    }
}
