/*
 * Supplies columns and rows for the garbage collection table, and every row can be expanded into a
 * nested child. Rows pass through filterRow, which drops collections that report themselves
 * invalid before the inherited column filter runs. getTotalRowLabel, getCutoffTotalRowLabel and
 * getView all return refreshQuickSearch. refreshQuickSearch casts the superclass's
 * getTotalRowLabel result to GcView.
 */
package com.zendeno.frontend.gcview;

import com.jidesoft.grid.HierarchicalTableModel;
import com.zendeno.core.heap2.GarbageCollection;
import com.zendeno.frontend.d.b.grid.NestedTableHost;
import com.zendeno.frontend.table.filter.ColumnValueFilter;
import com.zendeno.frontend.table.filter.FilterTableBase;
import com.zendeno.frontend.gui.components.table.filter.GridView;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.gc.columns.CauseColumn;
import com.zendeno.frontend.gc.columns.CollectorColumn;
import com.zendeno.frontend.gc.columns.DurationColumn;
import com.zendeno.frontend.gc.columns.FinalReferencesColumn;
import com.zendeno.frontend.gc.columns.GcIdColumn;
import com.zendeno.frontend.gc.columns.LongestPauseColumn;
import com.zendeno.frontend.gc.columns.PhantomReferencesColumn;
import com.zendeno.frontend.gc.columns.SoftReferencesColumn;
import com.zendeno.frontend.gc.columns.StartTimeColumn;
import com.zendeno.frontend.gc.columns.SumOfPausesColumn;
import com.zendeno.frontend.gc.columns.WeakReferencesColumn;

import java.util.List;

public class GcTableModel extends ColumnValueFilter implements HierarchicalTableModel
{
    public GcTableModel(GcView view)
    {
        super(view);
    }

    public GcView refreshQuickSearch()
    {
        return (GcView) super.getTotalRowLabel();
    }

    protected GarbageCollection filterRow(GarbageCollection t)
    {
        // Returning null removes the row, so invalid collections never reach the inherited filter.
        if (!t.isValid()) {
            return null;
        }
        return (GarbageCollection) super.filterRow(t);
    }

    @Override
    protected void createColumns(List columns)
    {
        super.createColumns(columns);

        // Rows are sorted by GC id, ascending, by default.
        columns.add(new GcIdColumn().setDefaultSortColumn(true).setSortAscending(true));
        // The start-time column is given the GcView, reached through refreshQuickSearch.
        columns.add(new StartTimeColumn(refreshQuickSearch()));
        columns.add(new DurationColumn());
        columns.add(new CauseColumn());
        columns.add(new CollectorColumn());
        columns.add(new LongestPauseColumn());
        columns.add(new SumOfPausesColumn());
        columns.add(new FinalReferencesColumn());
        columns.add(new WeakReferencesColumn());
        columns.add(new SoftReferencesColumn());
        columns.add(new PhantomReferencesColumn());
    }

    /**
     * Every row reports a child, so each collection can be expanded. getChildValueAt then supplies
     * the row's own collection as the child's value.
     */
    public boolean hasChild(int i)
    {
        return true;
    }

    public boolean isHierarchical(int i)
    {
        return true;
    }

    public Object getChildValueAt(int i)
    {
        return getRow(i);
    }

    public boolean isExpandable(int i)
    {
        return true;
    }

    /**
     * Scans linearly and matches on GC id rather than identity, so a different instance with the
     * same id still finds its row. Returns -1 when no row matches.
     */
    public int indexOfRow(GarbageCollection c)
    {
        int gcId = c.getGcId();
        int rowCount = getRowCount();
        for (int i = 0; i < rowCount; i++) {
            GarbageCollection gcAtRow = (GarbageCollection) getRow(i);
            if (gcAtRow.getGcId() == gcId) {
                return i;
            }
        }
        return -1;
    }

    public String getSortTitle()
    {
        return ProbeMessages.getString("garbage.collections.label");
    }

    /**
     * Routes the superclass's untyped call to the typed overload, so the validity check applies.
     */
    protected Object filterRow(Object object)
    {
        return filterRow((GarbageCollection) object);
    }

    public GridView getTotalRowLabel()
    {
        return refreshQuickSearch();
    }

    public FilterTableBase getCutoffTotalRowLabel()
    {
        return refreshQuickSearch();
    }

    public NestedTableHost getView()
    {
        return refreshQuickSearch();
    }

    public int indexOf(Object o)
    {
        return indexOfRow((GarbageCollection) o);
    }
}
