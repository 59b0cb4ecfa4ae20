package com.zendeno.frontend.d.b.grid;

import javax.swing.table.TableCellRenderer;

/**
 * Renders table cells with custom text.
 */
public interface TextCellRenderer extends TableCellRenderer {
   /**
    * Returns the text this renderer would show for the value.
    */
   String formatValue(Object value);
}
