/*
 * A styled label showing how many events the given source reports as selected, which may shrink
 * narrower than its text.
 */
package com.zendeno.frontend.events.view;

import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.table.rows.EventSelectionSource;
import com.zendeno.frontend.bookmarks.CommonMessages;

import java.awt.Dimension;

public class SelectedEventsLabel extends StyledLabel {

  private final EventSelectionSource source;

  public SelectedEventsLabel(EventSelectionSource source) {
    this.source = source;
  }

  /**
   * The text is only refreshed when this method is called; the label does not listen for selection
   * changes itself.
   */
  public void updateText() {
    int selectedEvents = source.getSelectedEventCount();
    StyledLabelBuilder.setStyledText(this,
        CommonMessages.getString("0.events.selected.label", selectedEvents));
  }

  /**
   * Allows the label to shrink below the width of its text.
   */
  @Override
  public Dimension getMinimumSize() {
    Dimension result = super.getMinimumSize();
    // Only the width is replaced; the height from the superclass is kept.
    result.width = 10;
    return result;
  }

}
