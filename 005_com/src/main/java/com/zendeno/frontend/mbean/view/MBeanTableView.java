/*
 * Column model base for MBean tables that turns sorting off and returns an empty description.
 */
package com.zendeno.frontend.mbean.view;

import com.zendeno.frontend.table.filter.ColumnFilter;

public abstract class MBeanTableView<T>
    extends ColumnFilter<T>
{
    public MBeanTableView( BaseMBeanView<T, ?, ?> detailView )
    {
        super( detailView );
    }


    @Override
    public boolean isSortable()
    {
        return false;
    }


    @Override
    public String getDescription()
    {
        return "";
    }
}
