/*
 * Forwards clicks, presses and releases to showPopup, which acts only on the event flagged as a
 * popup trigger. Listening to all three covers platforms that raise the trigger on press and those
 * that raise it on release.
 */
package com.zendeno.frontend.tree.view;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class TreeViewMouseHandler extends MouseAdapter {
    final TreeViewPanel treeView;

    TreeViewMouseHandler(TreeViewPanel treeView)
    {
        super();
        this.treeView = treeView;
    }

    @Override
    public void mouseClicked(MouseEvent e)
    {
        treeView.showPopup(e);
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
        treeView.showPopup(e);
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        treeView.showPopup(e);
    }
}
