/*
 * Renders property table cells. Rows backed by a ValueProperty are drawn as a bold cell on the
 * margin background with the table's disabled foreground; other rows go through the inherited
 * renderer with the table's cell colours. Each call switches the table's unfocused-selection flag
 * on for its duration and off in a finally block, so GroupedPropertyTable.getSelectionBackground
 * can choose its alternate colour only while this renderer works. The table must therefore be a
 * GroupedPropertyTable with a PropertyTableModel. Value rows also need it to be a TreeTable.
 */
package com.welneria.framework.gui.property;

import com.welneria.framework.gui.TableUtils;
import com.jidesoft.grid.CategorizedTable;
import com.jidesoft.grid.MarginExpandablePanel;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyTableCellRenderer;
import com.jidesoft.grid.PropertyTableModel;
import com.jidesoft.grid.TreeTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class CategoryAwareCellRenderer extends PropertyTableCellRenderer {

   /**
    * These three are created together on the first value row and then reused. savedBackground
    * records the inner renderer's background at that moment, so non-value rows can restore it
    * after a value row has switched it to the margin colour.
    */
   private DefaultTableCellRenderer fallbackRenderer;
   private Color savedBackground;
   private Font boldFont;

   @Override
   public Component getTableCellRendererComponent(JTable table,
                                                  Object value,
                                                  boolean labelSelected,
                                                  boolean focused,
                                                  int row,
                                                  int column) {
      // Set before anything is rendered and cleared in finally, so the flag holds only for this
      // call even if rendering throws.
      setEditingFlag(table, true);
      try {
         Property property =
            ((PropertyTableModel)table.getModel()).getPropertyAt(row);

         boolean valuesOnly = property instanceof ValueProperty;
         // Selection is suppressed for value rows and focus for every row, so the inherited
         // renderer never draws a focus indicator here.
         Component component =
            super.getTableCellRendererComponent(table,
                                                value,
                                                labelSelected && !valuesOnly,
                                                false,
                                                row,
                                                column);
         if (valuesOnly) {
            // Value-only rows are drawn in bold on the margin background
            if (fallbackRenderer == null) {
               fallbackRenderer = new DefaultTableCellRenderer();
               savedBackground = _cellRenderer.getBackground();
               boldFont = table.getFont().deriveFont(Font.BOLD);
            }
            fallbackRenderer.getTableCellRendererComponent(table,
                                                           value,
                                                           labelSelected,
                                                           false,
                                                           row,
                                                           column);
            fallbackRenderer.setFont(boldFont);
            fallbackRenderer.setForeground(((TreeTable)table).
               getDisabledForeground());
            fallbackRenderer.setBackground(_cellRenderer.getMarginBackground());

            _cellRenderer.setBackground(_cellRenderer.getMarginBackground());

            // The inner renderer now delegates to the bold fallback renderer, and the wrapper is
            // returned instead of the inherited result.
            _cellRenderer.setActualRenderer(fallbackRenderer);
            component = _cellRenderer;
         }
         else {
            // _cellRenderer is reused across rows, so a background left at the margin colour by an
            // earlier value row is undone here.
            _cellRenderer.setBackground(savedBackground);
            Component actualRenderer = _cellRenderer.getActualRenderer();
            if (actualRenderer != null) {
               // The row being edited is coloured as if selected, so it matches the selection
               // around the editor.
               TableUtils.configureCellColors(actualRenderer, table, labelSelected ||
                                                  table.getEditingRow() == row);

            }
         }

         return component;
      }
      finally {
         setEditingFlag(table, false);
      }
   }

   @Override
   protected MarginExpandablePanel
   createMarginExpandablePanel(final CategorizedTable table) {
      return new MarginExpandablePanel(table) {
         @Override
         protected void paintBackground(Graphics g) {
            // Painting the margin background also runs with the table's unfocused-selection flag
            // switched on.
            setEditingFlag(table, true);
            try {
               super.paintBackground(g);
            }
            catch (Exception e) {
               setEditingFlag(table, false);
            }
         }
      };
   }

   /**
    * Switches the table's alternate selection background on or off.
    *
    * @param table the property table being painted
    * @param flag whether the alternate selection background applies
    */
   protected void setEditingFlag(JTable table, boolean flag) {
      ((GroupedPropertyTable)table).setUnfocusedSelection(flag);
   }
}
