package com.zendeno.frontend.d.b.g.selection;

import java.awt.Component;

import javax.swing.JTabbedPane;

// tricky: do not allow to remove tab pages
class NonRemovableTabs extends JTabbedPane {
    /**
     * Tab pane whose remove(Component) does nothing, so a tab's tree stays registered even after
     * the tree is added to another container.
     */
    final PackageSelectionPanel owner;
    
    NonRemovableTabs(PackageSelectionPanel owner) {
        this.owner = owner;
    }

    @Override
    public void remove(Component component) {
    }
}
