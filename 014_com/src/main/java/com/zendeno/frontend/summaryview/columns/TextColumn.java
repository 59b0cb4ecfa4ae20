/*
 * String-sorted, styled text column. Its default width comes from the model's primary column
 * value, and its row height factor is -1.
 */
package com.zendeno.frontend.summaryview.columns;

import com.zendeno.frontend.table.ColumnSortType;
import com.zendeno.frontend.summaryview.CountSizeTableModel;

public abstract class TextColumn extends ColumnBase
{
    protected TextColumn(String name, CountSizeTableModel model)
    {
        super(name, model);
    }

    @Override
    protected int getRowHeightFactor()
    {
        return -1;
    }

    @Override
    protected int getDefaultWidth()
    {
        return getModel().getPrimaryColumn();
    }

    @Override
    protected ColumnSortType getType()
    {
        return ColumnSortType.STRING;
    }

    @Override
    protected boolean isStyled()
    {
        return true;
    }
}
