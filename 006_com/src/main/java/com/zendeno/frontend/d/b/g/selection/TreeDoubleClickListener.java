/*
 * Mouse listener that calls the selection host's accept method on a double click while a class
 * node is selected.
 */
package com.zendeno.frontend.d.b.g.selection;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class TreeDoubleClickListener extends MouseAdapter {
    final PackageTreePanel owner;
    
    TreeDoubleClickListener(PackageTreePanel owner) {
        this.owner = owner;
    }

    @Override
    public void mouseClicked(MouseEvent mouseEvent) {
        // The check uses the tree's current selection, not the clicked row, so a double click with
        // a package selected does nothing.
        if (mouseEvent.getClickCount() == 2 && owner.isClassSelected()) {
            owner.owner.getOwner().accept();
        }
    }
}
