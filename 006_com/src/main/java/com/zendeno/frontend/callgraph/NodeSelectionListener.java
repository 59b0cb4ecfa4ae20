/*
 * Enables the wizard's finish button only while the node page's table has a selection.
 */
package com.zendeno.frontend.callgraph;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class NodeSelectionListener implements ListSelectionListener {
    final NodeSelectionPage page;

    NodeSelectionListener(NodeSelectionPage page) {
        this.page = page;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // With an empty selection, the button is disabled.
        page.finishButton.setEnabled(page.nodeList.getSelectedNodes().length > 0);
    }
}
