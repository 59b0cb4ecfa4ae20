/*
 * Renders boolean cells by letting the inherited check box renderer configure itself, then
 * returning a panel that holds it. The panel is built once in the constructor and reused for every
 * cell. Each call recolours the panel for the row's selection state and gives it a one-pixel empty
 * border, while the check box's own border is cleared.
 */
package com.welneria.framework.gui.property;

import com.jidesoft.grid.BooleanCheckBoxCellRenderer;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.Border;

public class PaddedBooleanCellRenderer extends BooleanCheckBoxCellRenderer {
   private static final Border emptyBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);

   private JPanel panel;

   public PaddedBooleanCellRenderer() {
      panel = new JPanel(new BorderLayout());
      // The renderer adds itself to the panel once. BorderLayout.WEST keeps the check box at its
      // preferred width on the left, and the panel's background fills the rest of the cell.
      panel.add(this, BorderLayout.WEST);
   }

   @Override
   public Component getTableCellRendererComponent(final JTable table,
                                                  final Object value,
                                                  final boolean labelSelected,
                                                  final boolean hasFocus,
                                                  final int row,
                                                  final int column) {
      super.getTableCellRendererComponent(table, value, labelSelected,
                                          hasFocus, row, column);

      // The border is drawn on the wrapping panel instead of the check box.
      setBorder(null);

      if (labelSelected) {
         panel.setForeground(table.getSelectionForeground());
         panel.setBackground(table.getSelectionBackground());
      }
      else {
         panel.setForeground(table.getForeground());
         panel.setBackground(table.getBackground());
      }
      panel.setBorder(emptyBorder);
      return panel;
   }
}
