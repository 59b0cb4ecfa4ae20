/*
 * Holds a text, its style ranges and a raw item list, storing the given references directly.
 */
package com.welneria.framework.gui;

import com.jidesoft.swing.StyleRange;

import java.util.List;

class StyledLabelData {

  String text;
  StyleRange[] styleRanges;
  List items;

  StyledLabelData(String text, StyleRange[] styleRanges, List items) {
    this.text = text;
    this.styleRanges = styleRanges;
    this.items = items;
  }
}
