/*
 * Toolbar action labelled Search that holds a SearchStarter and asks it to start a quick search
 * whenever the action fires.
 */
package com.welneria.framework.gui.quicksearch;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.ToolbarAction;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class SearchAction extends ToolbarAction {
  /**
   * Menu-shortcut+F, the same stroke the Find action uses.
   */
  public static final KeyStroke searchKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyBindings.MENU_SHORTCUT_MASK);

  /**
   * Icons are loaded once when the class initialises and are shared by every instance.
   */
  public static final Icon searchIcon = IconLoader.loadIcon("find_16.png");

  public static final Icon largeSearchIcon = IconLoader.loadIcon("find_24.png");
  private SearchStarter starter;

  public SearchAction(SearchStarter starter) {
    this.starter = starter;
    putValue(NAME, "Search");
    putValue(SHORT_DESCRIPTION, "Start quick search");
    putValue(SMALL_ICON, searchIcon);
    // The large icon goes under the plain "largeIcon" key, so only code reading that exact key
    // finds it.
    putValue("largeIcon", largeSearchIcon);
    putValue(ACCELERATOR_KEY, searchKeyStroke);
  }

  @Override
  public void actionPerformed(ActionEvent ae) {
    starter.startQuickSearch();
  }

}
