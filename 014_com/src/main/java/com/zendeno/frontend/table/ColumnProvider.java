/*
 * A single accessor that exposes a Swing TableColumn.
 */
package com.zendeno.frontend.table;

import javax.swing.table.TableColumn;

public interface ColumnProvider
{
    TableColumn getColumn();
}
