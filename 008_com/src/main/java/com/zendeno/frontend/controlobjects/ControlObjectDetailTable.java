/*
 * Shows one control object's properties as a two-column name/value list, with a third narrow
 * column of buttons that open a value in a dialog. The constructor wraps a ControlObjectsPanel in
 * a transposed model, so each property of the frame becomes a row, then fixes the column widths.
 * getCellRenderer routes value cells to the renderer of the matching property column. The button
 * reads the editing row, renders that row's value and copies the text into a lazily created
 * NestedDetailDialog that is reused on later clicks.
 */
package com.zendeno.frontend.controlobjects;

import com.jidesoft.grid.TransposeTableModel;
import com.jidesoft.icons.JideIconsFactory;
import com.zendeno.core.model.TimedFrame;
import com.zendeno.frontend.table.DataColumn;
import com.sylanex.ui.widgets.IconButton;
import com.sylanex.ui.widgets.tables.BaseTable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Detail table that ControlObjectsView embeds under an expanded row of its hierarchical table, one
 * instance per expanded frame.
 */
public class ControlObjectDetailTable extends BaseTable {
   private static final Dimension ICON_SIZE = new Dimension(16, 16);
   private static final int COLUMN_NAME = 0;
   private static final int COLUMN_VALUE = 1;
   private static final int COLUMN_ACTION = 2;

   private NestedDetailDialog valueDialog;
   private ControlObjectsView view;
   private ControlObjectsPanel propertyModel;

   public ControlObjectDetailTable(TimedFrame frame, ControlObjectsView view) {
      this.view = view;

      setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      getTableHeader().setReorderingAllowed(false);

      // Kept as a field because getCellRenderer needs its column list. After transposing, row r of
      // this table is column r of this model.
      this.propertyModel = new ControlObjectsPanel(view, view.getContext().getSession(), frame);
      setModel(new TransposedPropertyModel(propertyModel));

      configureColumns();
   }

   private void configureColumns() {
      TableColumn column;

      column = getColumnModel().getColumn(COLUMN_NAME);
      column.setPreferredWidth(200);
      column.setWidth(200);
      column.setMaxWidth(200);

      // The action column is sized to the 16-pixel icon plus 2 pixels of slack, so its width is
      // fixed at 18.
      column = getColumnModel().getColumn(COLUMN_ACTION);
      column.setHeaderValue("");
      int width = ICON_SIZE.width + 2;
      column.setPreferredWidth(width);
      column.setWidth(width);
      column.setMaxWidth(width);

      ShowValueButton renderer = new ShowValueButton();
      // The same button serves as renderer and editor, because a click only reaches the button
      // while the cell is being edited, and the action relies on getEditingRow.
      column.setCellRenderer(renderer);
      column.setCellEditor(renderer);
   }

   @Override
   public TableCellRenderer getCellRenderer(int row, int column) {
      if (column == COLUMN_VALUE) {
         // Each value row can hold a different data type, so it uses the renderer of the property
         // column it came from rather than one renderer per table column.
         return ((DataColumn)propertyModel.getColumns().get(row)).getRenderer();
      }
      return super.getCellRenderer(row, column);
   }

   private class ShowValueButton extends IconButton {
      public ShowValueButton() {
         super(JideIconsFactory.getImageIcon("jide/direction_dot.gif"), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               // Created on first click and reused afterwards, so repeated clicks update one
               // dialog instead of opening new ones.
               if (valueDialog == null) {
                  valueDialog = new NestedDetailDialog(view.getMainWindow());
               }

               int row = getEditingRow();
               Object value = getValueAt(row, COLUMN_VALUE);
               TableCellRenderer renderer = getCellRenderer(row, COLUMN_VALUE);
               // Renders the value only to read its text, so selection, focus and row position do
               // not matter and are passed as false and 0.
               Component rendererComponent = renderer.getTableCellRendererComponent(ControlObjectDetailTable.this, value, false, false, 0, 0);
               // Strings and non-label renderers fall back to toString. For other values the label
               // text gives the same formatted form the table shows, for example a time rather
               // than a raw number.
               if (value instanceof String || !(rendererComponent instanceof JLabel)) {
                  valueDialog.setDetailText(value.toString());
               } else {
                  valueDialog.setDetailText(((JLabel) rendererComponent).getText());
               }
               valueDialog.setSummary(getValueAt(row, COLUMN_NAME).toString());

               valueDialog.showDialog(true);
            }
         });

         setIconSize(ICON_SIZE);
      }
   }

   private static class TransposedPropertyModel extends TransposeTableModel {
      private TransposedPropertyModel(TableModel tableModel) {
         super(tableModel);
         setTransposedColumnName("Property");
         setTransposed(true);
      }

      @Override
      public Object getValueAt(int rowIndex, int columnIndex) {
         // Column 2 is the action column. A constant TRUE gives every row a non-null value for the
         // button renderer, and reporting it editable lets the button editor receive clicks.
         if (columnIndex == 2) {
            return Boolean.TRUE;
         }
         return super.getValueAt(rowIndex, columnIndex);
      }

      @Override
      public boolean isCellEditable(int rowIndex, int columnIndex) {
         if (columnIndex == 2) {
            return true;
         }
         return super.isCellEditable(rowIndex, columnIndex);
      }
   }
}
