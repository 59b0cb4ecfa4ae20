/*
 * Base for tables whose rows are NamedCounter entries. The name comes from the counter, the count
 * is the primary value, and the secondary and partial values are always 0. It passes false for
 * haveMean, so only two columns are reported, and it returns null for both data sources. Rows are
 * excluded when the window's menu bar holder matches their name. The two MeasureUnit values from
 * the constructor serve as the primary and secondary units.
 */
package com.zendeno.frontend.tables;

import com.zendeno.core.model.NamedCounter;
import com.zendeno.frontend.chart.options.Unit;

public abstract class ObjectTable extends BaseStatsTable
{
    private static final int NAME_WIDTH = 400;
    private final static int SIZE_WIDTH = 200;

    private UnitTablePanel<?> source;
    private MeasureUnit sizeRenderer;
    private MeasureUnit countRenderer2;

    public ObjectTable(UnitTablePanel<?> panel, MeasureUnit sizeRenderer, MeasureUnit countRenderer)
    {
        super(panel, false);
        this.source = panel;
        this.sizeRenderer = sizeRenderer;
        this.countRenderer2 = countRenderer;
    }

    protected Unit getPrimaryDataSource()
    {
        return null;
    }

    protected Unit getSecondaryDataSource()
    {
        return null;
    }

    public String getRowName(int row)
    {
        return ((NamedCounter) getRow(row)).getName();
    }

    /**
     * Linear scan from row 0 that returns the first row whose name equals the given one, or -1
     * when no row matches.
     */
    public int findRow(String name)
    {
        for (int row = 0, count = getRowCount(); row < count; row++)
        {
            String rowName = getRowName(row);
            if (rowName.equals(name)) return row;
        }

        return -1;
    }

    protected MeasureUnit getPrimaryUnit()
    {
        return sizeRenderer;
    }

    protected MeasureUnit getSecondaryUnit()
    {
        return countRenderer2;
    }

    protected boolean isExcluded(Object o)
    {
        // The exclusion test uses the display name from getName, so a subclass that overrides
        // getName also changes what gets excluded.
        return source.getWindow().getMenuBarHolder().isExcluded(getName(o));
    }

    protected String getName(Object o)
    {
        return ((NamedCounter) o).getName();
    }

    protected long getPrimaryValue(Object o)
    {
        return ((NamedCounter) o).getCount();
    }

    protected long getSecondaryValue(Object o)
    {
        return 0;
    }

    protected long getPartialValue(Object o)
    {
        return 0;
    }

    /**
     * Name and size widths are replaced here (400 and 200); any other column falls back to the
     * base widths.
     */
    protected int getColumnWidth(int column)
    {
        switch (column)
        {
            case NAME_COLUMN:
                return NAME_WIDTH;

            case SIZE_COLUMN:
                return SIZE_WIDTH;

            default:
                return super.getColumnWidth(column);
        }
    }

    protected String getPrimaryHeader()
    {
        // The size column header is whatever text the primary unit's toString gives.
        return sizeRenderer.toString();
    }

    protected String getSecondaryHeader()
    {
        return "Size";
    }
}
