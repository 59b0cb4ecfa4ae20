/*
 * Toolbar action that clears the call tree's chosen root to show all nodes again, then calls a
 * subclass hook. It works through a ButtonStateUpdater that must be set with setController before
 * the action fires, and it starts disabled.
 */
package com.zendeno.frontend.calltree.action;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;
import com.zendeno.frontend.calltree2.ButtonStateUpdater;
import com.zendeno.frontend.calltree2.RootSelection;
import com.zendeno.frontend.calltree2.ThreadTreeMemento;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public abstract class ResetRootAction extends ToolbarAction {

  public static final Icon smallIcon = IconLoader.loadImage("root_reset_16.png");
  public static final Icon largeIcon = IconLoader.loadImage("root_reset_24.png");
  public static final KeyStroke resetKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.ALT_MASK | KeyBindings.shortcutKeyMask | InputEvent.SHIFT_MASK);
  private ButtonStateUpdater controller;

  public ResetRootAction() {
    putValue(NAME, "Reset Root And Show All");
    putValue(SMALL_ICON, smallIcon);
    putValue("largeIcon", largeIcon);
    putValue(ACCELERATOR_KEY, resetKeyStroke);
    putValue(SHORT_DESCRIPTION, "Reset call tree root and show all nodes");
    putValue("toolbarText", "Show All");
    setEnabled(false);
  }

  public void setController(ButtonStateUpdater controller) {
    this.controller = controller;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // The controller supplies the model and thus the view; without setController this line throws
    // a NullPointerException.
    AbstractCallTreeView view = controller.getModel().getView();
    ThreadTreeMemento state = view.getPathModel();
    if (state instanceof RootSelection) {
      ((RootSelection)state).setNodes((List) null);
    }
    // The controller is marked inactive before the view refreshes its selection and before the
    // subclass hook runs.
    controller.setActive(false);
    view.refreshSelection();
    onResetRoot();
  }

  protected abstract void onResetRoot();
}
