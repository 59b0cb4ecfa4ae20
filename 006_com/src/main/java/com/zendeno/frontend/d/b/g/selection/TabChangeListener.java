/*
 * Listener on the tab pane that re-runs the button enablement check against the newly selected
 * tree on each tab switch.
 */
package com.zendeno.frontend.d.b.g.selection;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class TabChangeListener implements ChangeListener {
    final PackageSelectionPanel owner;
    
    TabChangeListener(PackageSelectionPanel owner) {
        this.owner = owner;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        owner.updateEnabledState();
    }
}
