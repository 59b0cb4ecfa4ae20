/*
 * List cell renderer that drops style ranges left from earlier cells, then sets the value's
 * toString text through StyledLabelBuilder markup.
 */
package com.welneria.framework.gui.quicksearch;

import com.jidesoft.swing.StyledLabelBuilder;

import javax.swing.JList;

public class ListSearchCellRenderer extends SearchListCellRenderer {
  public ListSearchCellRenderer() {
    
  }

  @Override
  protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    clearStyleRanges();
    StyledLabelBuilder.setStyledText(this, value.toString());
  }
}
