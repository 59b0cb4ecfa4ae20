/*
 * Receives mouse button and crossing events and forwards them to the owning handler.
 * HyperlinkMouseHandler installs this listener ahead of the component's existing mouse listeners.
 */
package com.welneria.framework.gui.hyperlink;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

class HyperlinkPressListener implements MouseListener {

    final HyperlinkMouseHandler owner;

    HyperlinkPressListener (final HyperlinkMouseHandler owner) {
        this.owner = owner;
    }

    /**
     * Entering or leaving the component restores the default cursor if the handler had set the
     * hand cursor.
     */
    @Override  public void mouseEntered ( final MouseEvent e) { owner.resetCursor(); }
    @Override  public void mouseExited ( final MouseEvent e) { owner.resetCursor(); }

    @Override  public void mousePressed (final MouseEvent e) {
        owner.handlePress(e);
    }
    @Override  public void mouseReleased (final MouseEvent e) {
        owner.handleRelease(e);
    }

    @Override  public void mouseClicked (final MouseEvent e) {
        owner.handleClick(e);
    }
}
