/*
 * Exposes a Swing TableColumn that an implementer hands out for use in a table.
 */
package com.zendeno.frontend.table.rows;

import javax.swing.table.TableColumn;

public interface ColumnProvider
{

    public abstract TableColumn getColumn();
}
