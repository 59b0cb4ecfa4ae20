package com.welneria.framework.gui;

/**
 * Represents the different layout modes.
 */
public enum LayoutMode {
  /**
   * Only the constant names are shown, so the meaning of each mode is not stated here.
   */
  ABSOLUTE,
  OFFSET,
  SIZE_ONLY
}
