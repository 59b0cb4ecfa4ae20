package com.welneria.framework.gui;

/**
 * Small interface that supplies a text.
 */
public interface TextSource {
  /**
   * Supplies one text value.
   */
  String getText3();
}
