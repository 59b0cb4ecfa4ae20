package com.zendeno.frontend.f.b.b.treecolumns;

import java.util.Comparator;

/**
 * This comparator sorts table rows.
 */
public class RowComparator implements Comparator {
   /**
    * The table model.
    */
   final CostTableModel model;

   /**
    * Constructor.
    *
    * @param model
    *            the model
    */
   public RowComparator(CostTableModel model) {
      this.model = model;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int compare(Object row1, Object row2) {
      // The sort column is read on every comparison, so one comparator follows later column
      // changes.
      return compareRows(row1, row2, model.getSortColumn());
   }

   /**
    * Sorts two rows with the given column criterion.
    *
    * @param row1
    *            the first row to compare
    * @param row2
    *            the second row to compare
    * @param column
    *            the column to sort by
    * @return the result of the comparison
    */
   private int compareRows(Object row1, Object row2, int column) {
      int result = 0;

      switch (column) {
         case CostTableModel.COLUMN_NAME:
            String label1 = model.getLabel(row1);
            String label2 = model.getLabel(row2);

            // A null label on either side compares as equal.
            if (label1 == null || label2 == null) {
               return 0;
            }

            result = label1.compareTo(label2);
            break;

         case CostTableModel.COLUMN_VALUE:
            // Sorts by the same quantity the bar shows for the current mode.
            switch (model.costMode) {
               case VALUES:
                  result = compareLongs(model.getCost(row1).getDelta(), model.getCost(row2).getDelta());
                  break;

               case PERCENTAGES:
                  result = compareFloats(model.getCost(row1).getPercentage(), model.getCost(row2).getPercentage());
                  break;

               default:
                  throw new AssertionError(model.costMode);
            }

            // The recursive call already applies the direction factor and line 586 applies it
            // again. Label ties therefore always end up in ascending order.
            if (result == 0)
               result = compareRows(row1, row2, CostTableModel.COLUMN_NAME);
            break;

         case CostTableModel.COLUMN_PERCENT:
            result = compareLongs(model.getBaseCost(row1).getDelta(), model.getBaseCost(row2).getDelta());

            if (result == 0)
               result = compareRows(row1, row2, CostTableModel.COLUMN_NAME);
            break;
      }

      return result * (model.isSortDescending() ? -1 : 1);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean equals(Object obj) {
      // Two comparators are equal only when they are the same instance.
      return obj == this;
   }

   /**
    * Compares two long values.
    *
    * @param a
    *            the first value
    * @param b
    *            the second value
    * @return an integer number describing the relation
    */
   protected int compareLongs(long a, long b) {
      // The order is reversed: 10 against 3 gives -1, so an ascending sort puts larger values
      // first.
      if (a > b) {
         return -1;
      } else if (a < b) {
         return 1;
      } else {
         return 0;
      }
   }

   /**
    * Compares two float values.
    *
    * @param a
    *            the first value
    * @param b
    *            the second value
    * @return an integer number describing the relation
    */
   private int compareFloats(float a, float b) {
      // Reversed like compareLongs. NaN compares as 0 against every value.
      if (a > b) {
         return -1;
      } else if (a < b) {
         return 1;
      } else {
         return 0;
      }
   }
}
