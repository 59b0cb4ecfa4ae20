/*
 * Popup menu whose items come from a subclass's populate(MenuBuilder); initialize builds them
 * once, and rebuild clears them and builds again. The add and addSeparator overrides throw until
 * the first build has started, so items can only arrive through populate. After each build, if at
 * least one item has an icon, the items without one get a spacer icon.
 */
package com.zendeno.frontend.export;

import com.welneria.framework.gui.ToolTipFreePopupMenu;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.FrontendUtil;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JMenuItem;

public abstract class BaseMenu extends ToolTipFreePopupMenu {
  
  /**
   * Set inside buildItems before the builder's items are added, and never reset, so rebuild does
   * not need initialize to be called again.
   */
  private boolean initialized;

  protected void initialize() {
    if (initialized) {
      throw new RuntimeException("already initialized");
    }
    
    buildItems();
  }

  protected abstract void populate(MenuBuilder menu);
  
  public void rebuild() {
    removeAll();
    buildItems();
  }

  private void buildItems() {
    MenuBuilder menu = new MenuBuilder();
    populate(menu);
    // Must be set before addTo, because addTo puts the items onto this menu and the add overrides
    // would otherwise throw "not yet initialized".
    initialized = true;
    menu.addTo(this);
    
    
    boolean iconItem = false;
    for (Component c : getComponents()) {
      if (c instanceof JMenuItem && ((JMenuItem) c).getIcon() != null) {
        iconItem = true;
      }
    }
    
    // Giving iconless items FrontendUtil.spacerIcon lines their text up with the items that have
    // icons; a menu with no icons is left unchanged.
    if (iconItem) {
      for (Component c : getComponents()) {
        if (c instanceof JMenuItem) {
          JMenuItem item = (JMenuItem) c;
          if (item.getIcon() == null) {
            item.setIcon(FrontendUtil.spacerIcon);
          }
        }
      }
    }
  }

  public JMenuItem add(Action a) {
    checkInitialized();
    return super.add(a);
  }

  public JMenuItem add(JMenuItem menuItem) {
    checkInitialized();
    return super.add(menuItem);
  }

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
