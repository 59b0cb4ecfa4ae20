/*
 * Finishes the call graph wizard when the node table reports a "doubleClick" property change.
 */
package com.zendeno.frontend.callgraph;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class NodeDoubleClickListener implements PropertyChangeListener {
    final NodeSelectionPage page;

    NodeDoubleClickListener(NodeSelectionPage page) {
        this.page = page;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        page.getWizard().finish();
    }
}
