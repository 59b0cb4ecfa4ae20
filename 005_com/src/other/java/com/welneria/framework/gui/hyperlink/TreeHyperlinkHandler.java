/*
 * Hyperlink handling for a JTree whose nodes are HyperlinkContainers. The hit-test maps the mouse
 * to a tree path and takes that path's bounds. It renders the node as unselected, collapsed,
 * non-leaf and unfocused to get the component to search. The hit data for a click is the TreePath.
 * install needs no stored reference, because the listeners the handler registers on the tree keep
 * it alive.
 */
package com.welneria.framework.gui.hyperlink;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class TreeHyperlinkHandler extends HyperlinkMouseHandler<JTree> {

  public static void install(JTree tree, HyperlinkListener2 listener) {
    new TreeHyperlinkHandler(tree, listener);
  }

  private TreeHyperlinkHandler(JTree component, HyperlinkListener2 listener) {
    super(component, listener);
  }

  @Override
  protected HitInfo hitTest(MouseEvent e) {
    TreePath path = getPathForEvent(e);

    JTree tree = getComponent();
    if (path != null) {
      Object value = path.getLastPathComponent();
      // Only nodes that are HyperlinkContainers can hold links; for any other node the hit-test
      // returns null.
      if (value instanceof HyperlinkContainer) {
        HyperlinkContainer source = (HyperlinkContainer) value;

        Rectangle bounds = tree.getPathBounds(path);
        int row = tree.getRowForLocation(e.getX(), e.getY());
        Component component =
            tree.getCellRenderer().getTreeCellRendererComponent(
                tree,
                value,
                false,
                false,
                false,
                row,
                false);

        return new HitInfo(source, bounds, component);
      }
    }

    return null;
  }

  protected TreePath getPathForEvent(MouseEvent e) {
    return getComponent().getPathForLocation(e.getX(), e.getY());
  }

  @Override
  protected Object getHitData(MouseEvent e) {
    // The path is computed again from the click position and passed to the listener as the event's
    // data.
    return getPathForEvent(e);
  }
}
