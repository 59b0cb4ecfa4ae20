/*
 * A table model for heap class rows with a fourth Difference column that compares each row's count
 * or size with an equal baseline item. The baseline set comes from update() and is indexed lazily
 * into valueCache, grouped by package when the model is grouped. formatDiff and
 * DifferenceComparator both read that map. syncDifferenceColumn adds or removes the Difference
 * column in the JTable depending on the view. A cached total backs the Difference cell of the
 * total row and is reset by clearRows, update and filterRows.
 */
package com.zendeno.frontend.tree2;

import com.welneria.framework.gui.StyledCellRenderer;
import com.welneria.framework.gui.grid.RowPaths;
import com.jidesoft.grid.ExpandableRow;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.model.HeapItemGroup;
import com.zendeno.core.model.HeapItemSummary;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.export.ValueFormatter;
import com.zendeno.frontend.history.table.RowSource;
import com.zendeno.frontend.history.table.TableModelAdapter;
import com.zendeno.frontend.i.a.table.CountOrSizeModel;
import com.zendeno.session.view.TrackingView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ComparisonTableModel extends CountOrSizeModel implements RowSource
{
    private static final int COLUMN_COUNT = 4;

    private AggregationView view;
    /**
     * Maps each baseline item to itself so a row can find its equal baseline entry. When empty it
     * is treated as not built, and getSizeStat and getTotal fill it on demand.
     */
    private Map valueCache;
    /**
     * This is the baseline set from the last update() and may be null.
     */
    protected Set items;
    private TableColumn differenceColumn;
    private boolean grouped;
    private StyledCellRenderer differenceRenderer;
    /**
     * The baseline total for the total row. A value of -1 means getTotal must recompute it from
     * the visible rows.
     */
    private long cachedTotal = -1;
    /**
     * Whether differenceColumn is currently in the table's column model. syncDifferenceColumn
     * checks it so the column is never added or removed twice.
     */
    private boolean columnAdded = true;

    public static final int DIFFERENCE_COLUMN = 3;
    private static final int DIFFERENCE_WIDTH = 200;

    public ComparisonTableModel(AggregationView aggregationView, boolean grouped)
    {
        super(aggregationView, true);
        this.view = aggregationView;
        this.grouped = grouped;
        this.differenceRenderer = new StyledCellRenderer(SwingConstants.RIGHT, false, true);
        this.valueCache = new HashMap();
    }

    @Override
    public void clearRows()
    {
        // This is set to zero, not -1, so getTotal reports 0 without recomputing until filterRows
        // or update changes it.
        cachedTotal = 0;
        super.clearRows();
    }

    public TableColumn getCountStat()
    {
        return differenceColumn;
    }

    public HeapItemSummary getItem(int index)
    {
        return (HeapItemSummary)getRow(index);
    }

    protected boolean isFlat()
    {
        return !grouped;
    }

    public boolean isGrouped()
    {
        return grouped;
    }

    protected HeapItemSummary findItemForRow(TableModelAdapter table)
    {
        // path[0] is looked up as the top-level row in the baseline map, and each later element is
        // matched among the children of the previous one.
        ExpandableRow[] path = RowPaths.of(table).getRows();
        HeapItemSummary root =
            (HeapItemSummary)getSizeStat().get(((AggregationRow)path[0]).getItem());
        
        if (root == null)
        {
            return null;
        }
        if (path.length == 1)
        {
            return root;
        }

        // For example, a path of length 3 resolves path[0] in the map, then path[1] among its
        // children, then path[2] among those.
        return findItemInTree(root, path, 1);
    }

    // resolves one path element per level below the given group
    private HeapItemSummary findItemInTree(HeapItemSummary root, ExpandableRow[] path, int index)
    {
        // Only groups have children, so a non-group at this depth means the rest of the path
        // cannot be resolved.
        if (!(root instanceof HeapItemGroup))
        {
            return null;
        }
        
        HeapItemGroup group = (HeapItemGroup)root;
        HeapItemSummary lookingFor = ((AggregationRow)path[index]).getItem();
        for (Iterator iterator = group.getChildren().iterator(); iterator.hasNext();)
        {
            HeapItemSummary child = (HeapItemSummary)iterator.next();
            // Matching uses equals, so a baseline child counts as found when it equals the row's
            // item.
            if (child.equals(lookingFor))
            {
                if (index == path.length - 1)
                {
                    return child;
                }
                else
                {
                    return findItemInTree(child, path, index + 1);
                }
            }
        }

        return null;
    }

    @Override
    public int getSpanColumn()
    {
        return 0;
    }

    @Override
    public Object getValueAtColumn(int column)
    {
        // Values for the total row. Columns 1 and 2 use the summed primary and secondary values,
        // and column 3 compares the summed value with the baseline total.
        switch (column)
        {
            case 0:
                return "Total:";
            case 1:
                return fillCell(
                    getSumValue(), 0, getSelfBar(), getSelfTree(), false);
            case 2:
                return fillCell(
                    getSumSecondary(), 0, getTotalBar(), getTotalTree(), false);
            case 3:
                // For example, a current sum of 1200 against a baseline total of 1000 formats a
                // difference of 200 with base 1000.
                return formatDifference(getSumValue(), getTotal());
            default:
                return 0;
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        if (columnIndex == 3)
        {
            // Difference cells are built from the row item and its baseline counterpart, and all
            // other columns come from the base model.
            return formatValue(getItem(rowIndex));
        }
        return super.getValueAt(rowIndex, columnIndex);
    }

    @Override
    public int getColumnCount()
    {
        return COLUMN_COUNT;
    }

    @Override
    public String getColumnName(int column)
    {
        if (column == 3)
        {
            return "Difference";
        }
        return super.getColumnName(column);
    }

    @Override
    public TableCellRenderer getColumnRenderer(int column)
    {
        switch (column)
        {
            case 3:
                return differenceRenderer;
            default:
                return super.getColumnRenderer(column);
        }
    }

    /**
     * Replaces the baseline set and clears valueCache so it is rebuilt on the next lookup. The
     * total sums every item in results, not only visible rows, and is 0 for null.
     */
    public synchronized void update(boolean notify, Set results, Set observed)
    {
        valueCache.clear();
        items = results;
        if (results != null)
        {
            long sum = 0;
            for (Iterator iterator = items.iterator(); iterator.hasNext();)
            {
                HeapItemSummary item = (HeapItemSummary)iterator.next();
                sum += getSelfValue(item);
            }
            cachedTotal = sum;
        }
        else
        {
            cachedTotal = 0;
        }
    }

    @Override
    public void setupTable(JTable table)
    {
        super.setupTable(table);
        // After the base setup the column is taken to be present, so the sync below can remove it
        // when the view needs that.
        columnAdded = true;
        syncDifferenceColumn(table);
    }

    public void syncDifferenceColumn(JTable table)
    {
        TableColumnModel columnModel = table.getColumnModel();
        // The Difference column is shown while view.isDisabled() is true and hidden otherwise.
        if (view.isDisabled())
        {
            if (!columnAdded)
            {
                columnModel.addColumn(differenceColumn);
                // addColumn puts the column last, so it is moved to just after the column named
                // like model column 1. For example, with three columns shown and that column at
                // index 1, the new column moves from index 3 to index 2.
                int dstColumn = columnModel.getColumnIndex(getColumnName(1)) + 1;
                columnModel.moveColumn(columnModel.getColumnCount() - 1, dstColumn);
                columnAdded = true;
            }
        }
        else
        {
            if (columnAdded)
            {
                columnModel.removeColumn(differenceColumn);
                columnAdded = false;
            }
        }
    }

    @Override
    protected TableColumn createColumn(int index)
    {
        TableColumn column = super.createColumn(index);
        if (index == 3)
        {
            // The Difference column is kept so syncDifferenceColumn can remove it and add it back
            // later.
            differenceColumn = column;
        }
        return column;
    }

    @Override
    protected Comparator createComparator()
    {
        return new DifferenceComparator(this);
    }

    @Override
    protected int getColumnWidth(int column)
    {
        if (column == 3)
        {
            return DIFFERENCE_WIDTH;
        }
        return super.getColumnWidth(column);
    }

    private String formatValue(HeapItemSummary item)
    {
        // The baseline is found by equality and is null when the row has no counterpart.
        return formatDiff((HeapItemSummary)getSizeStat().get(item), item);
    }

    protected String formatDiff(HeapItemSummary item, HeapItemSummary newItem)
    {
        long metric = getMetric(newItem);
        // With no baseline, the current metric is formatted against a base of 0.
        if (item == null)
        {
            StringBuilder buffer = new StringBuilder();
            ValueFormatter.appendPair(buffer, metric, 0, getCountMode().getDifferenceOrder(), getSelfTree(), getSelfNode());
            return buffer.toString();
        }
        else
        {
            // For example, a current count of 150 against a baseline of 100 gives a difference of
            // 50 with base 100.
            return formatDifference(metric, getMetric(item));
        }
    }

    private String formatDifference(long metric, long base)
    {
        long diff = metric - base;
        StringBuilder buffer = new StringBuilder();
        ValueFormatter.appendPair(buffer, diff, base, getCountMode().getDifferenceOrder(), getSelfTree(), getSelfNode());
        return buffer.toString();
    }

    long getMetric(HeapItemSummary item)
    {
        // The metric is the instance count in count mode and the shallow size otherwise.
        return isCountMode() ? item.getInstanceCount() : item.getShallowSize();
    }

    @Override
    protected boolean isHidden(Object row)
    {
        String label = getRowName(row);
        // Labels starting with "<unknown" are always hidden, and every other row is hidden when it
        // fails the session's view filter.
        if (label.startsWith("<unknown"))
        {
            return true;
        }
        else
        {
            return !((FrontendFrame)view.getSession()).getSessionControl().isViewFilterMatch(label);
        }
    }

    @Override
    protected long getSecondaryValue(Object row)
    {
        // The secondary value is the baseline metric, or 0 when the row has no baseline.
        return metricOf((HeapItemSummary)getSizeStat().get(row));
    }

    protected long metricOf(HeapItemSummary item)
    {
        if (item == null)
        {
            return 0;
        }
        return getMetric(item);
    }

    @Override
    protected String getRowName(Object row)
    {
        return NodeLabels.formatLabel((HeapItemSummary)row, 
            ((FrontendFrame)view.getSession()).getSessionView().getIndex());
    }

    @Override
    protected long getCountValue(Object row)
    {
        return ((HeapItemSummary)row).getInstanceCount();
    }

    @Override
    protected long getSizeValue(Object row)
    {
        return ((HeapItemSummary)row).getShallowSize();
    }

    protected void collectInto(Set set, Map target)
    {
        if (set == null)
        {
            return;
        }
        Collection values;
        // A grouped model groups the baseline by package through HeapItemGroup.groupOrFilter,
        // passing whether the agent interface is JVMPI. A flat model uses the set as it is.
        if (grouped)
        {
            values = HeapItemGroup.groupOrFilter(
                set, 
                GroupingType.PACKAGE, 
                ((FrontendFrame)view.getSession()).getSessionView().getIndex(),
                view,
                ((FrontendFrame)view.getSession()).getSessionControl().getAgentInterface() == AgentInterface.JVMPI);
        }
        else
        {
            values = set;
        }
        
        for (Iterator iterator = values.iterator(); iterator.hasNext();)
        {
            HeapItemSummary item = (HeapItemSummary)iterator.next();
            // Each item maps to itself, and a later equal item replaces the stored value.
            target.put(item, item);
        }
    }

    protected Map getSizeStat()
    {
        // An empty cache is rebuilt on every call, so an empty or null baseline is scanned again
        // each time.
        if (valueCache.isEmpty())
        {
            collectInto(items, valueCache);
        }
        return valueCache;
    }

    @Override
    public boolean isCustomSortable()
    {
        return true;
    }

    @Override
    protected ArrayList filterRows(ArrayList newRows)
    {
        // The visible rows change here, so the total is marked for recomputation.
        cachedTotal = -1;
        return super.filterRows(newRows);
    }

    protected long getTotal()
    {
        // The total is recomputed only after filterRows has marked it with -1.
        if (cachedTotal < 0)
        {
            if (valueCache.isEmpty())
            {
                collectInto(items, valueCache);
            }
            cachedTotal = sumOf(valueCache);
        }

        return cachedTotal;
    }

    protected long sumOf(Map map)
    {
        long sum = 0;
        // This loops over visibleRows, not over the map, so hidden rows do not count. For example,
        // visible A and B with baselines 40 and 60 and a hidden C with 30 give 100.
        for (Iterator iterator = visibleRows.iterator(); iterator.hasNext();)
        {
            HeapItemSummary rowItem = (HeapItemSummary)iterator.next();
            HeapItemSummary item = (HeapItemSummary)map.get(rowItem);
            if (item != null)
            {
                sum += getSelfValue(item);
            }
        }
        return sum;
    }

    @Override
    protected String getNameHeader()
    {
        return "Name";
    }

    TrackingView getCountMode()
    {
        // The tracking view supplies the difference display order and the order mode used by both
        // formatting and sorting.
        return ((FrontendFrame)view.getSession()).getSession2().getTrackingView();
    }
}
