/*
 * Keeps the method selection dialog's primary button enabled only while its node table has at
 * least one selected node.
 */
package com.zendeno.frontend.callgraph;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class MethodSelectionListener implements ListSelectionListener {
    final MethodSelectionDialog dialog;

    MethodSelectionListener(MethodSelectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // With zero selected nodes, the button is disabled.
        dialog.getPrimaryButton().setEnabled(dialog.nodeList.getSelectedNodes().length > 0);
    }
}
