/*
 * Passes mouse moves to the owning handler, which switches between the hand cursor and the default
 * cursor.
 */
package com.welneria.framework.gui.hyperlink;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class HyperlinkMotionListener extends MouseMotionAdapter {

    final HyperlinkMouseHandler owner;

    HyperlinkMotionListener (final HyperlinkMouseHandler owner) {
        this.owner = owner;
    }

    @Override  public void mouseMoved (final MouseEvent e) {
        owner.handleMove(e);
    }
}
