/*
 * Toolbar action that opens the view's dialog of hidden nodes; it holds no state besides the view.
 */
package com.zendeno.frontend.calltree.action;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class ShowHiddenAction extends ToolbarAction {
  /**
   * Alt plus Ctrl plus S, the same combination as RestoreRemovedSubTreesAction.restoreKeyStroke.
   */
  public static final KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.ALT_MASK | InputEvent.CTRL_MASK);

  private static final Object smallIcon = IconLoader.loadImage("element_add_16.png");
  private static final Object largeIcon = IconLoader.loadImage("element_add_24.png");

  private AbstractCallTreeView view;

  public ShowHiddenAction(AbstractCallTreeView view) {
    this.view = view;

    putValue(NAME, "Show Hidden");
    putValue(SMALL_ICON, smallIcon);
    putValue("largeIcon", largeIcon);
    putValue(SHORT_DESCRIPTION, "Show previously hidden nodes");
    putValue(ACCELERATOR_KEY, keyStroke);
    // The toolbar label is split into two words, as in HideSelectedAction and ShowCallGraphAction.
    putValue("toolbarText", new String[]{"Show", "Hidden"});
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    view.showHiddenNodesDialog();
  }
}
