/*
 * Base for statistics columns with the CUSTOM cell type, rendered by a TimeCellRenderer; the
 * duration columns extend it so their values appear as times.
 */
package com.zendeno.frontend.monitor.stats.column;

import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.zendeno.frontend.ui.TimeCellRenderer;
import com.zendeno.frontend.history.table.ColumnType;

public abstract class CustomColumn extends BaseColumn {

    protected CustomColumn(String string) {
        super(string);
    }

    @Override
    protected ColumnType getCellType() {
        return ColumnType.CUSTOM;
    }

    @Override
    protected HighlightTableCellRenderer createRenderer() {
        return new TimeCellRenderer();
    }

}
