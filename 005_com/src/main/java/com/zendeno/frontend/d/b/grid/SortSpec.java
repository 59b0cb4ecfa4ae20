/*
 * Holds final references to an array of column paths and the primary and secondary sort paths. The
 * constructor stores the array as given and getColumns returns that same array, so a caller's
 * later changes to it show here too.
 */
package com.zendeno.frontend.d.b.grid;

import com.welneria.framework.gui.tree3.RowPath;

public class SortSpec
{
   private final RowPath[] columns;
   private final RowPath primarySort;
   private final RowPath secondarySort;

   public SortSpec(RowPath[] columns, RowPath primarySort, RowPath secondarySort)
   {
      this.columns = columns;
      this.primarySort = primarySort;
      this.secondarySort = secondarySort;
   }

   public RowPath[] getColumns()
   {
      return columns;
   }

   public RowPath getPrimarySort()
   {
      return primarySort;
   }

   public RowPath getSecondarySort()
   {
      return secondarySort;
   }
}
