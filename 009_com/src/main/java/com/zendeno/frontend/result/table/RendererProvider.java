/*
 * Exposes a table cell renderer and, when it has one, its list formatter.
 */
package com.zendeno.frontend.result.table;

import javax.swing.table.TableCellRenderer;

public interface RendererProvider
{
   ListFormatter getFormatter();
   TableCellRenderer getRenderer();
}
