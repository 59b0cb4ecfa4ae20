package com.welneria.framework.gui;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * A menu whose items show no tool tips, with the shortcut modifiers of this platform.
 */
public class Shortcuts extends ShortcutMenu {

  /** The modifier of menu shortcuts: Command on macOS, Ctrl elsewhere. */
  public static final int MENU_MASK = menuShortcutMask;
  public static final int modifierMask = menuShortcutMask;
  /** The key stroke of the primary action: Meta+Enter on macOS, Insert elsewhere. */
  public static final KeyStroke DEFAULT_KEY = primaryKeyStroke;

  public Shortcuts(String name) {
    super(name);
  }

  public Shortcuts(Action action) {
    super(action);
  }
}
