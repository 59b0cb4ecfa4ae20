/*
 * Toolbar action that resets the call tree state through the view; it starts disabled, and
 * RemoveSubTreeAction enables it only while removal filters exist.
 */
package com.zendeno.frontend.calltree.action;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class RestoreRemovedSubTreesAction extends ToolbarAction {

  public static final KeyStroke restoreKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.ALT_MASK | InputEvent.CTRL_MASK);
  public static final Icon restoreIcon = IconLoader.loadImage("element_tree_add_16.png");

  private AbstractCallTreeView view;

  public RestoreRemovedSubTreesAction(AbstractCallTreeView view) {
    this.view = view;

    putValue(NAME, "Restore Removed Sub-Trees");
    putValue(SMALL_ICON, restoreIcon);
    putValue(SHORT_DESCRIPTION, "Restore previously hidden nodes and their sub-trees");
    putValue(ACCELERATOR_KEY, restoreKeyStroke);
    setEnabled(false);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // All restoring is delegated to the view's resetCallTreeState; this class keeps no removal
    // state of its own.
    view.resetCallTreeState();
  }
}
