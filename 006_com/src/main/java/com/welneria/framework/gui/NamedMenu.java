package com.welneria.framework.gui;

import javax.swing.Action;

/**
 * A menu with a name whose '&amp;' marks the mnemonic; the items added to it show no tool tips.
 */
public class NamedMenu extends ShortcutMenu {

  /** The modifier of menu shortcuts on this platform. */
  public static final int SHORTCUT_MASK = menuShortcutMask;
  public static final int MENU_SHORTCUT_MASK = menuShortcutMask;
  public static final int MENU_SHORTCUT_DOWN_MASK = menuShortcutMask;

  public NamedMenu(String name) {
    super(name);
  }

  public NamedMenu(Action action) {
    super(action);
  }
}
