/*
 * Records a StyledLabel's text and style ranges at construction. The getters return those stored
 * values and never query the label again.
 */
package com.welneria.framework.gui;

import com.jidesoft.swing.StyleRange;
import com.jidesoft.swing.StyledLabel;

public class StyledLabelSnapshot {
  private String text;
  private StyleRange[] styleRanges;

  public StyledLabelSnapshot(StyledLabel label) {
    this.text = label.getText();
    this.styleRanges = label.getStyleRanges();
  }

  public String getText() {
    return text;
  }

  public StyleRange[] getStyleRanges() {
    return styleRanges;
  }
}
