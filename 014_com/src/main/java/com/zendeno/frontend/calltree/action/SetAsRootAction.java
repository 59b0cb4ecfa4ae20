/*
 * Context action that makes the selected node the call tree root by extending the model's saved
 * path with it, storing that path in the view's RootSelection and marking the target active.
 */
package com.zendeno.frontend.calltree.action;

import com.welneria.framework.gui.KeyBindings;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;
import com.zendeno.frontend.calltree2.ButtonStateUpdater;
import com.zendeno.frontend.calltree2.CallTreeModel;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.RootSelection;
import com.zendeno.frontend.calltree2.StatsAction;
import com.zendeno.frontend.calltree2.ThreadTreeMemento;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

public class SetAsRootAction extends AbstractContextAction {
  public static final Icon smallIcon = IconLoader.loadImage("root_set_16.png");
  public static final Icon largeIcon = IconLoader.loadImage("root_set_24.png");
  public static final KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.ALT_MASK | KeyBindings.shortcutKeyMask);

  public SetAsRootAction() {
    putValue(NAME, "Set As Root");
    putValue(SMALL_ICON, smallIcon);
    putValue("largeIcon", largeIcon);
    putValue(ACCELERATOR_KEY, keyStroke);
    putValue(SHORT_DESCRIPTION, "Set the selected node as the new root node of the call tree");
    setEnabled(false);
  }

  @Override
  public void actOnPath(TreePath path) {
    StatsAction target = getTarget();
    CallTreeModel model = target.getModel();
    AbstractCallTreeView view = model.getView();
    // Refused while a view filter is active; the message asks the user to remove it first.
    if (view.hasFilterText()) {
      IconLoader.showMessage(view, "Remove view filters", "A root can only be set without view filters. Please remove the view filters and invoke the action again.", 2);
      return;
    }

    // The pending selection is marked before the path changes, and refreshSelection below runs
    // only after the new path is stored.
    view.markPendingSelection();

    // The last path component must be a CallTreeNode; getSavedPath below then reads the path the
    // model keeps after this call.
    model.extendPath((CallTreeNode) path.getLastPathComponent());
    ThreadTreeMemento threadState = view.getPathModel();
    if (threadState instanceof RootSelection) {
      ((RootSelection) threadState).setNodes(model.getSavedPath());
    }
    // Only a ButtonStateUpdater target is marked active; ResetRootAction later marks its
    // controller inactive again.
    if (target instanceof ButtonStateUpdater) {
      ((ButtonStateUpdater) target).setActive(true);
    }
    view.refreshSelection();
    view.refreshTree();
  }
}
