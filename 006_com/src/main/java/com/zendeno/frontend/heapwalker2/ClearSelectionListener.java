/*
 * Reacts to user changes of the grouping selector by reloading the classes and clearing the
 * selection of the table the new mode displays; changes made while updatingSelection is set are
 * ignored.
 */
package com.zendeno.frontend.heapwalker2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ClearSelectionListener implements ActionListener {
    final ClassesView view;

    ClearSelectionListener(ClassesView classesView) {
        this.view = classesView;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        if (view.updatingSelection) {
            return;
        }
        view.onShow();
        if (view.isPackageMode()) {
            view.getColumnModel().clearSelection();
        } else {
            view.getTable().clearSelection();
        }
    }
}
