/*
 * Common base for columns of ViewItem rows that sets the maximum width to -1 for all of them.
 */
package com.zendeno.frontend.value.columns;

import com.zendeno.frontend.sections.mbean.views.value.ViewItem;
import com.zendeno.frontend.d.b.grid.ColumnBase;

public abstract class BaseColumn extends ColumnBase<ViewItem> {
    protected BaseColumn(String name) {
        super(name);
    }

    @Override
    public int getMaxWidth() {
        return -1;
    }
}
