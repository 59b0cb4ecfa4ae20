/*
 * Draws aggregation levels in lists and combo boxes using each level's label text.
 */
package com.zendeno.frontend.detail;

import com.zendeno.core.comm.message.AggregationSettings;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class AggregationLevelRenderer extends DefaultListCellRenderer {
  // --- PUBLIC METHODS ---------------------------------------

  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    // With a null list the superclass setup is skipped. Colors, and for a null value also the
    // text, stay as the previous cell left them on this single reused component.
    if (list != null) {
      // the superclass implementation is only called with a non-null list
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }

    AggregationSettings level = (AggregationSettings) value;
    if (level != null) {
      setText(level.getLabel());
    }

    return this;
  }
}
