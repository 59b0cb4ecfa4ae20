package com.welneria.framework.gui;

import javax.swing.Action;

/**
 * A menu with a title whose '&amp;' marks the mnemonic; the items added to it show no tool tips.
 */
public class PopupMenuItem extends ShortcutMenu {

  /** The modifier of menu shortcuts on this platform. */
  public static final int SHORTCUT_MASK = menuShortcutMask;
  public static final int MENU_SHORTCUT_MASK = menuShortcutMask;
  public static final int shortcutKeyMask = menuShortcutMask;

  public PopupMenuItem(String title) {
    super(title);
  }

  public PopupMenuItem(Action action) {
    super(action);
  }
}
