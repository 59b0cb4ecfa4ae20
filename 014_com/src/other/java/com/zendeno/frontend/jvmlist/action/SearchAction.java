/*
 * Action for a JvmListPanel, reachable by its button and by Alt+S, that makes the panel open a
 * JvmWizard to search the file system for JREs and JDKs.
 */
package com.zendeno.frontend.jvmlist.action;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.list.action.PanelAction;
import com.zendeno.frontend.jvmlist.JvmListPanel;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Action that searches the file system for JREs.
 */
public class SearchAction extends PanelAction<JvmListPanel> {
  private static final KeyStroke acceleratorKey = KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.ALT_MASK);

  /**
   * Constructor.
   * @param parentPanel the parent panel
   */
  public SearchAction(JvmListPanel parentPanel) {
    super(parentPanel);
    putValue(NAME, "Search");
    putValue(SHORT_DESCRIPTION, "Search file system for JREs and JDKs");
    putValue(SMALL_ICON, CommonIcons.SEARCH_ICON);
    // JvmListPanel additionally binds this action with ActionBinder in registerKeyStrokes.
    putValue(ACCELERATOR_KEY, acceleratorKey);
  }

  @Override
  public void actionPerformed(ActionEvent ae) {
    // The wizard is owned by the StackedDialog that encloses the panel's parent component.
    getPanel().searchFileSystem();
  }
}
