/*
 * Action labelled "Show toString() values" with an icon and a keyboard accelerator; when fired, it
 * asks the object tree view given to the constructor to fetch toString values.
 */
package com.zendeno.frontend.heapwalker.graph.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.objecttree.view.AbstractObjectTreeView;
import com.sylanex.widgets.core.BasicAction;
import com.welneria.framework.gui.KeyBindings;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class ShowToStringAction extends BasicAction
{
  private static final Object icon = GuiHelper.loadIcon("tostring_16.png");
  /**
   * Ctrl or Cmd (whatever KeyBindings.SHORTCUT_MASK is on the platform) plus Alt plus T; buttons
   * and menu items built from this action show this as their accelerator.
   */
  private static final KeyStroke accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyBindings.SHORTCUT_MASK | KeyEvent.ALT_DOWN_MASK);

  private AbstractObjectTreeView controller;


  public ShowToStringAction(AbstractObjectTreeView view)
  {
    this.controller = view;
    putValue(Action.NAME, "Show toString() values");
    putValue(Action.SHORT_DESCRIPTION, "Show toString() values for all visible references in the tree");
    putValue(Action.SMALL_ICON, icon);
    putValue(Action.ACCELERATOR_KEY, accelerator);
  }


  @Override
  public void actionPerformed(ActionEvent e)
  {
    controller.fetchToStringValues();
  }
}
