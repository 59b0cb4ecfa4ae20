/*
 * Pairs the columns to be totalled with the row objects they cover, so an aggregate view can key
 * the group and build a TotalsPanel for it. TotalsPanel.update later casts the aggregate back to
 * this type to read the rows.
 */
package com.zendeno.frontend.table.rows;

import com.zendeno.frontend.view.table.Aggregatable;
import com.zendeno.frontend.view.table.TotalsDisplay;

import java.util.List;

public class AggregateKey<T> implements Aggregatable
{

    private final List<ColumnDefinition<T>> columns;
    private final List<T> rows;

    public AggregateKey(List<ColumnDefinition<T>> columns, List<T> rows)
    {
        this.columns = columns;
        this.rows = rows;
    }

    public List<T> getRows()
    {
        return rows;
    }

    @Override
    public Object getKey()
    {
        // The key joins each column's index text with a '#' after each one, so two columns whose
        // index texts are a and b give "a#b#". The rows play no part in the key.
        StringBuilder builder = new StringBuilder();
        for(ColumnDefinition column : columns)
        {
            builder.append(column.getIndexText()).append("#");
        }
        return builder.toString();
    }

    @Override
    public TotalsDisplay createPanel()
    {
        return new TotalsPanel<>(columns);
    }
}
