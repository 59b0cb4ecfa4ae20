/*
 * A table cell renderer that can also turn a value into its display text when asked.
 */
package com.zendeno.frontend.table.rows;

import javax.swing.table.TableCellRenderer;

public interface FormattingRenderer extends TableCellRenderer
{

    public abstract String formatValue(Object obj);
}
