/*
 * Base for MBean filter tables that reports itself as editable. When there are no rows, it shows
 * an empty string instead of any placeholder text.
 */
package com.zendeno.frontend.k.e.mbeanview;

import com.zendeno.frontend.result.table.view.filter.FilterPanel;

public abstract class MBeanTableBase<T> extends FilterPanel<T> {

    public MBeanTableBase(MBeanView<T, ?, ?> view) {
        super(view);
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public String getEmptyText() {
        return "";
    }
}
