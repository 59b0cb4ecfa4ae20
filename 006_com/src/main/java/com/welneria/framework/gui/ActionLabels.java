package com.welneria.framework.gui;

/**
 * The labels of the common actions, buttons and columns (add, copy, cancel, ...), read from the GUI
 * message bundle.
 */
public class ActionLabels {

  private ActionLabels() {
  }

  public static String getString(String key, Object... arguments) {
    return Messages.getString(key, arguments);
  }

  public static String get(String key, Object... arguments) {
    return Messages.getString(key, arguments);
  }

  public static String getLabel(String key, Object... arguments) {
    return Messages.getString(key, arguments);
  }

  public static String getText(String key, Object... arguments) {
    return Messages.getString(key, arguments);
  }
}
