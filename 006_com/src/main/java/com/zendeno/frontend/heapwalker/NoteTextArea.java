/*
 * Wrapping text label whose minimum size equals its preferred size, so a layout cannot shrink it
 * below what its text asks for.
 */
package com.zendeno.frontend.heapwalker;

import com.welneria.framework.gui.WrappingTextLabel;

import java.awt.Dimension;

class NoteTextArea extends WrappingTextLabel {

    final NoSnapshotPanel panel;

    NoteTextArea(NoSnapshotPanel panel) {
        this.panel = panel;
    }

    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }
}
