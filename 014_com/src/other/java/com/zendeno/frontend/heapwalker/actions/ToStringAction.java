/*
 * Toolbar action that asks its tree view to show toString() values. The view is given in the
 * constructor, and triggering the action calls showToStringValues. The name, tooltip, icon and
 * keyboard shortcut are set once at construction.
 */
package com.zendeno.frontend.heapwalker.actions;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.j.c.e.f.g.objects.AbstractTreeView;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class ToStringAction extends ToolbarAction {

  private static final Object icon = IconLoader.loadIcon("tostring_16.png");
  /**
   * Shortcut: T with the platform shortcut modifier from KeyBindings plus Alt.
   */
  private static final KeyStroke acceleratorKey = KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyBindings.SHORTCUT_MASK | InputEvent.ALT_DOWN_MASK);

  private AbstractTreeView panel;

  public ToStringAction(AbstractTreeView panel) {
    this.panel = panel;
    putValue(Action.NAME, "Show toString() values");
    putValue(Action.SHORT_DESCRIPTION, "Show toString() values for all visible references in the tree");
    putValue(Action.SMALL_ICON, icon);
    putValue(Action.ACCELERATOR_KEY, acceleratorKey);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    panel.showToStringValues();
  }
}
