/*
 * Toolbar action that asks the call tree view to show all previously hidden nodes. It works
 * without any selection.
 */
package com.zendeno.frontend.views.common.calltree2.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

@SuppressWarnings("unchecked")
public class ShowHiddenAction extends ToolbarAction {
  
  /**
   * Public so other code can bind or show the same Ctrl+Alt+S keystroke.
   */
  public static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_S, 
      KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK);
  
  private static final Object showIcon = FrontendUtil.loadImage("element_add_16.png");
  private static final Object showLargeIcon = FrontendUtil.loadImage("element_add_24.png");
  
  private AbstractCallTreeView treePanel;

  public ShowHiddenAction(AbstractCallTreeView treePanel) {
    this.treePanel = treePanel;
    putValue(NAME, "Show Hidden");
    putValue(SMALL_ICON, showIcon);
    putValue("largeIcon", showLargeIcon);
    putValue(SHORT_DESCRIPTION, "Show previously hidden nodes");
    putValue(ACCELERATOR_KEY, shortcut);
    putValue("toolbarText", new String[] {"Show", "Hidden"});
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    // Ignores the event and any selection.
    treePanel.showHiddenElements();
  }

}
