/*
 * Supplies JTable with a column model whose three columns, toggle, names and values, are fixed at
 * construction and can't be added, removed, moved or selected. Each column keeps its model index
 * and a string identifier, and positions are computed from the three current widths. Setters and
 * listener registration do nothing, so this model sends no column events.
 */
package app.swing.table;

import java.util.Enumeration;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

final class FixedColumnModel implements TableColumnModel {


   final TableColumn toggleColumn;
   final TableColumn namesColumn;
   final TableColumn valuesColumn;

   /**
    * Set once in the constructor; setSelectionModel ignores its argument, so this instance is
    * kept.
    */
   ListSelectionModel selectionModel;


   static final Object toggleId;
   static final Object namesId;
   static final Object valuesId;
   static {
      toggleId = "toggle";
      namesId = "names";
      valuesId = "values";
   }


   public FixedColumnModel() {
      toggleColumn = new TableColumn(0);
      toggleColumn.setIdentifier(toggleId);
      namesColumn = new TableColumn(1);
      namesColumn.setIdentifier(namesId);
      valuesColumn = new TableColumn(2);
      valuesColumn.setIdentifier(valuesId);
      selectionModel = new DefaultListSelectionModel();
   }


   public int getColumnCount() {
      return 3;
   }


   public void moveColumn(int from, int to) {
   }


   public int getColumnMargin() {
      // Fixed at 1 whatever setColumnMargin receives.
      return 1;
   }


   public boolean getColumnSelectionAllowed() {
      return false;
   }


   public int[] getSelectedColumns() {
      return new int[0];
   }


   public int getSelectedColumnCount() {
      return 0;
   }


   public int getTotalColumnWidth() {
      return toggleColumn.getWidth() + namesColumn.getWidth()
         + valuesColumn.getWidth();
   }


   /**
    * Example: widths 20, 100 and 200 map x=50 to column 1, while x=320, the total width, maps to
    * -1, as does any negative x.
    */
   public int getColumnIndexAtX(int x) {
      if (x < 0) {
         return -1;
      }
      if (x < toggleColumn.getWidth()) {
         return 0;
      }
      if (x < toggleColumn.getWidth() + namesColumn.getWidth()) {
         return 1;
      }
      if (x < toggleColumn.getWidth() + namesColumn.getWidth()
         + valuesColumn.getWidth()) {
         return 2;
      }
      return -1;
   }


   public void setColumnMargin(int margin) {
   }


   public void setColumnSelectionAllowed(boolean allowed) {
   }


   /**
    * Identifiers are matched with equals, so a null or unknown identifier falls through to the
    * exception.
    */
   public int getColumnIndex(Object identifier) {
      if (toggleId.equals(identifier)) {
         return 0;
      }
      if (namesId.equals(identifier)) {
         return 1;
      }
      if (valuesId.equals(identifier)) {
         return 2;
      }
      throw new IllegalArgumentException("Invalid column identifier: "
         + identifier);
   }


   public Enumeration getColumns() {
      return new ColumnEnumeration(this);
   }


   public ListSelectionModel getSelectionModel() {
      return selectionModel;
   }


   public void setSelectionModel(ListSelectionModel model) {
   }


   public void addColumnModelListener(TableColumnModelListener listener) {
   }


   public void removeColumnModelListener(TableColumnModelListener listener) {
   }


   /**
    * The view index equals each column's model index here, because moveColumn does nothing and the
    * columns never move.
    */
   public TableColumn getColumn(int index) {
      switch (index) {

         case 0:
            return toggleColumn;

         case 1:
            return namesColumn;

         case 2:
            return valuesColumn;

      }
      throw new IllegalArgumentException("Invalid column index: " + index);
   }


   /**
    * Adding or removing columns is refused, so the count stays 3.
    */
   public void addColumn(TableColumn column) {
      throw new UnsupportedOperationException();
   }


   public void removeColumn(TableColumn column) {
      throw new UnsupportedOperationException();
   }


}
