/*
 * Base for statistics columns whose cells use the integer number cell type.
 */
package com.zendeno.frontend.monitor.stats.column;

import com.zendeno.frontend.history.table.ColumnType;

public abstract class IntegerColumn extends BaseColumn {

    protected IntegerColumn(String string) {
        super(string);
    }

    @Override
    protected ColumnType getCellType() {
        return ColumnType.INTEGER_NUMBER;
    }

}
