/*
 * Action that calls searchJres() on its JvmSearchController target when triggered. It takes its
 * label and description from the message bundle and uses the common search icon.
 */
package com.zendeno.frontend.b.g.a.actions;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.actions.TargetAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.config.jvms.JvmSearchController;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class SearchJreAction extends TargetAction<JvmSearchController> {
  /**
   * Alt+S accelerator, created once and shared by every instance.
   */
  private static final KeyStroke SEARCH_KEY_STROKE = KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.ALT_DOWN_MASK);

  public SearchJreAction(JvmSearchController target) {
    super(target);
    setActionName(FrontendMessages.getMessage("search.jre.action"));
    putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("search.jre.description"));
    putValue(SMALL_ICON, CommonIcons.searchIcon);
    putValue(ACCELERATOR_KEY, SEARCH_KEY_STROKE);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    getTarget().searchJres();
  }
}
