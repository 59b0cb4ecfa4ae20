package com.welneria.framework.gui;

/**
 * Key modifier masks of this platform.
 */
public class KeyMasks {

  /** The modifier of menu shortcuts: Command on macOS, Ctrl elsewhere. */
  public static final int shortcutMask = ShortcutMenu.menuShortcutMask;

  private KeyMasks() {
  }
}
