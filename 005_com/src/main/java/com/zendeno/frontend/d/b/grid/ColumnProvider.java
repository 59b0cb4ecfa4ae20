package com.zendeno.frontend.d.b.grid;

import javax.swing.table.TableColumn;

/**
 * Provides a table column object.
 *
 */
public interface ColumnProvider
{
   /**
    * Supplies the table column to install in a table.
    */
   TableColumn getColumn();
}
