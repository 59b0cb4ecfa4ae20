package com.welneria.framework.gui.laf;

import com.formdev.flatlaf.FlatLaf;

import javax.swing.UIManager;

/**
 * Questions about the installed look and feel.
 */
public class LafUtil {

  private LafUtil() {
  }

  /**
   * True for the flat themes this application installs, which draw without the borders and
   * gradients of the older look and feels.
   */
  public static boolean isModernLaf() {
    return UIManager.getLookAndFeel() instanceof FlatLaf;
  }

  /** True while a dark theme is installed. */
  public static boolean isDark() {
    return LafHelper.isDarkLaf();
  }
}
