/*
 * Heavyweight popup window whose origin stays at the point its ComboBoxJidePopup recorded; only
 * the size comes from the caller.
 */
package com.welneria.framework.gui.laf;

import com.jidesoft.swing.ResizableWindow;

import java.awt.Window;

class AnchoredResizableWindow extends ResizableWindow {
    final ComboBoxJidePopup owner;

    AnchoredResizableWindow(ComboBoxJidePopup owner, Window owner1) {
        super(owner1);
        this.owner = owner;
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        // x and y are ignored, so popupLocation must already be set.
        super.setBounds(owner.popupLocation.x, owner.popupLocation.y, width, height);
    }
}
