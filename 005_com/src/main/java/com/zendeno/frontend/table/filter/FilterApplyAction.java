/*
 * When triggered, adds one filter for a column, built from a fixed list of rows. The column turns
 * each row into a filter value, and the values go to the table's filter panel together with the
 * comparison mode. The action takes the column's name.
 */
package com.zendeno.frontend.table.filter;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.listener.RangeComparisonMode;
import com.zendeno.frontend.d.b.grid.ColumnBase;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.stream.Collectors;

public class FilterApplyAction <T> extends ToolbarAction {

    private final ValueFilterTable<?, T, ?, ? extends ValueFilterPanel<T>> table;
    private final RangeComparisonMode matchType;
    private final ColumnBase<T> filter;
    private final List<T> values;

    public FilterApplyAction(ValueFilterTable<?, T, ?, ? extends ValueFilterPanel<T>> table, RangeComparisonMode matchType, ColumnBase<T> filter, List<T> values) {
        this.table = table;
        this.matchType = matchType;
        this.filter = filter;
        this.values = values;
        setName4(filter.getName());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        List filterValues = values.stream().map(filter::getFilterValue).collect(Collectors.toList());
        // An empty row list adds no filter.
        if (!filterValues.isEmpty())
            table.getMenu().addFilter(filter, matchType, filterValues);
    }
}
