/*
 * Popup menu whose items come from a MenuBuilder that the subclass fills in buildMenu. Direct add
 * and addSeparator calls are rejected until the menu has been populated. initialize must run only
 * once, while rebuild clears and repopulates the menu any number of times.
 */
package com.zendeno.frontend.stacktrace;

import com.welneria.framework.gui.ExtendedPopupMenu;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.Resources;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JMenuItem;

public abstract class InitializedMenu extends ExtendedPopupMenu {
  private boolean initialized;

  protected void initialize() {
    // A second initialize throws, so rebuild is the way to repopulate.
    if (initialized) {
      throw new RuntimeException("already initialized");
    }
    populate();
  }

  protected abstract void buildMenu(MenuBuilder aBuilder);

  public void rebuild() {
    removeAll();
    populate();
  }

  private void populate() {
    MenuBuilder mBuilder = new MenuBuilder();
    buildMenu(mBuilder);

    // Set after buildMenu, so adding to this menu from inside buildMenu still throws. Set before
    // populatePopup, so any add from then on passes the check.
    initialized = true;
    mBuilder.populatePopup(this);

    // Only direct children are inspected, so items inside submenus are left as they are.
    boolean itemHasIcon = false;
    for (Component c : getComponents()) {
      if (c instanceof JMenuItem && ((JMenuItem)c).getIcon() != null) {
        itemHasIcon = true;
      }
    }

    // align items without icon with those that have one
    if (itemHasIcon) {
      for (Component c : getComponents()) {
        if (c instanceof JMenuItem) {
          JMenuItem item = (JMenuItem)c;
          if (item.getIcon() == null) {
            item.setIcon(Resources.EMPTY_ICON);
          }
        }
      }
    }
  }

  @Override
  public JMenuItem add(Action anAction) {
    checkInitialized();

    return super.add(anAction);
  }

  @Override
  public JMenuItem add(JMenuItem anItem) {
    checkInitialized();

    return super.add(anItem);
  }

  @Override
  public void addSeparator() {
    checkInitialized();
    super.addSeparator();
  }

  private void checkInitialized() {
    if (!initialized) {
      throw new RuntimeException("not yet initialized");
    }
  }
}
