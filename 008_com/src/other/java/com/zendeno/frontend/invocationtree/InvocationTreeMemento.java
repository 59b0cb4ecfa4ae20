/*
 * Extends the thread-tree memento with the path of the node chosen as the call tree's root; a null
 * path means the full tree is shown. setRootPath goes through the undo mechanism, while
 * restoreRootPath sets the field directly, and the path appears in the state description.
 */
package com.zendeno.frontend.invocationtree;

import com.zendeno.frontend.views.base.threadtree.ThreadTreeMemento;

import javax.swing.tree.TreePath;

public class InvocationTreeMemento extends ThreadTreeMemento {
  private TreePath rootPath;

  public InvocationTreeMemento(CallTreeView invocationTreeView) {
    super(invocationTreeView);
  }

  public TreePath getRootPath() {
    return rootPath;
  }

  public void setRootPath(final TreePath rootPath) {
    // The assignment is wrapped so runWithUndo can record it as an undoable step.
    runWithUndo(true, new Runnable() {
      @Override
      public void run() {
        InvocationTreeMemento.this.rootPath = rootPath;
      }
    });
    // The field is also assigned directly, so it holds the new path whatever runWithUndo does with
    // the runnable.
    this.rootPath = rootPath;
  }

  public void restoreRootPath(TreePath rootPath) {
    // Sets the field without going through runWithUndo.
    this.rootPath = rootPath;
  }

  @Override
  public String toString() {
    return "InvocationTreeMemento{" + describeState() + '}';
  }

  @Override
  protected String describeState() {
    return super.describeState() + ", pathToUserRoot=" + rootPath;
  }
}
