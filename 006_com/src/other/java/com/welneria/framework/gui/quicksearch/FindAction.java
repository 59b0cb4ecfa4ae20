/*
 * Toolbar action labelled Find, with the find icon and a menu-shortcut+F accelerator. Performing
 * it only asks the given SearchStarter to begin a quick search; QuickSearchTreeTable, for example,
 * passes that on to its controller's beginSearch.
 */
package com.welneria.framework.gui.quicksearch;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.ToolbarAction;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class FindAction extends ToolbarAction {
  private static final KeyStroke findKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyBindings.MENU_SHORTCUT_MASK);

  private SearchStarter starter;

  public FindAction(SearchStarter starter) {
    this.starter = starter;
    putValue(NAME, "Find");
    putValue(SMALL_ICON, IconLoader.FIND_ICON);
    putValue(SHORT_DESCRIPTION, "Find text in the current view");
    putValue(ACCELERATOR_KEY, findKeyStroke);
  }

  @Override
  public void actionPerformed(ActionEvent ae) {
    starter.startQuickSearch();
  }

}
