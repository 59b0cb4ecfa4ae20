/*
 * Renderer that shows each GroupingType by its label rather than by toString. The default renderer
 * setup (selection colours and focus) runs only when a list is given, and a null value returns the
 * component without setting a label.
 */
package com.zendeno.frontend.export;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import com.zendeno.core.comm.command.GroupingType;

public class AggregationListCellRenderer extends DefaultListCellRenderer {
  
  /**
   * Implementation for the list cell renderer.
   */
  public Component getListCellRendererComponent(JList jList, 
                                                  Object value, 
                                                  int index, 
                                                  boolean isSelected, 
                                                  boolean cellHasFocus) {
    if (jList != null) {
      super.getListCellRendererComponent(jList, value, index, isSelected, cellHasFocus);
    }
    
    // The cast means any non-null value handed to this renderer must be a GroupingType.
    GroupingType level = (GroupingType) value;
    if(level == null) {
      return this;
    }
    
    setText(level.getLabel());
    return this;
  }
}
