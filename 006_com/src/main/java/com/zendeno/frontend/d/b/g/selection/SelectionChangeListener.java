/*
 * Tree selection listener that re-evaluates whether the host's primary button is enabled whenever
 * the selection in the owning tree panel changes.
 */
package com.zendeno.frontend.d.b.g.selection;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

class SelectionChangeListener implements TreeSelectionListener {
    final PackageTreePanel owner;
    
    SelectionChangeListener(PackageTreePanel owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(TreeSelectionEvent event) {
        owner.updateButtons();
    }
}
