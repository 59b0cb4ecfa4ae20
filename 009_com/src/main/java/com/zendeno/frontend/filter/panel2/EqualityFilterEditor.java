/*
 * Text filter editor whose operator is set to EQUALS when it is constructed.
 */
package com.zendeno.frontend.filter.panel2;

import com.welneria.framework.filter.TextFilterOptions;
import com.zendeno.frontend.result.table.Column;

public class EqualityFilterEditor<T> extends TextFilterPanel<T>
{
    public EqualityFilterEditor(FilterHost<T> host, Column<T> filter)
    {
        super(host, filter);
        getComboBox().getOptions().setOperator(TextFilterOptions.Operator.EQUALS);
    }
}
