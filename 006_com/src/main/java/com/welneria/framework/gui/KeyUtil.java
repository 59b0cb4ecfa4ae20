package com.welneria.framework.gui;

/**
 * Key modifiers of this platform.
 */
public class KeyUtil {

  /** The modifier of menu shortcuts: Command on macOS, Ctrl elsewhere. */
  public static final int SHORTCUT_MASK = ShortcutMenu.menuShortcutMask;

  private KeyUtil() {
  }
}
