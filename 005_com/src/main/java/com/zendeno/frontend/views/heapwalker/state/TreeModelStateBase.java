/*
 * Marker that keeps selected tree paths and can reapply them to a JTree.
 */
package com.zendeno.frontend.views.heapwalker.state;

import com.zendeno.frontend.heap.selection.StepMarker;

import java.awt.Rectangle;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

public class TreeModelStateBase extends StepMarker {
  private TreePath[] paths;

  public TreePath[] getPaths() {
    return paths;
  }

  public void setPaths(TreePath[] paths) {
    this.paths = paths;
  }

  /**
   * Expands the parent of each non-null path and joins the path bounds into one rectangle. Later,
   * on the event thread, it selects all paths, scrolls to that rectangle and runs the callback. A
   * null paths array does nothing, not even the callback, and with no bounds an empty rectangle is
   * used.
   */
  public void selectPaths(final JTree tree, final Runnable runnable) {
    if (paths != null) {
      Rectangle union = null;
      for (TreePath path : paths) {
        if (path != null) {
          tree.expandPath(path.getParentPath());
          Rectangle pathBounds = tree.getPathBounds(path);
          if (union == null) {
            union = pathBounds;
          } else {
            if (pathBounds != null) {
              union.add(pathBounds);
            }
          }
        }
      }

      final Rectangle rect = union == null ? new Rectangle() : union;
      SwingUtilities.invokeLater(() -> {
        tree.setSelectionPaths(paths);
        tree.scrollRectToVisible(rect);
        if (runnable != null) {
          runnable.run();
        }
      });

    }
  }

}
