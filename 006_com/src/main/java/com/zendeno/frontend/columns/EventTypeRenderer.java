/*
 * Renders an event type cell as a colored label with the probe's type name and, for custom types,
 * the icon configured for that custom index.
 */
package com.zendeno.frontend.columns;

import com.welneria.framework.gui.ColorLabelCellRenderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;

class EventTypeRenderer extends ColorLabelCellRenderer {

  final EventTypeColumn column;
  
  EventTypeRenderer(EventTypeColumn column) {
    this.column = column;
  }

  @Override
  protected Color getColor(Object value) {
    int id = ((Integer)value).intValue();
    // custom event type ids are offset by 10
    if (id >= 10) {
      id -= 10;
      if (id >= 0 && id < column.types.length) {
        return column.types[id].getDisplayColor();
      }
    }
    return Color.WHITE;
  }

  @Override
  protected boolean isNullBlank() {
    return true;
  }

  @Override
  protected String getText2(Object value) {
    int id = ((Integer)value).intValue();
    // The full id is passed here, while the color and the icon use the id minus 10.
    return column.probeDefinition.getAgentProbe().getTypeName(id);
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    if (value != null) {
      Integer i = (Integer)value;
      if (i.intValue() >= 10) {
        Icon icon = this.column.probeDefinition.getIconByIndex(i.intValue() - 10);
        // Without an icon, the one set by the superclass stays.
        if (icon != null) {
          setIcon(icon);
        }
      }
    }
    return comp;
  }

}
