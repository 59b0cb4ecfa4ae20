/*
 * Table model for the call-graph node list, built on BaseStatsTable with four columns: node name,
 * inherent time, invocation count and a time bar column. This class serves the last column itself:
 * its value, name, renderer, width and sort order all come from CallStats.getTotal(). The other
 * columns go through the getters the superclass calls, for example the node label, which the
 * owner's main panel formats with the aggregation settings stored by setContext.
 */
package com.zendeno.frontend.callgraph;

import com.zendeno.core.comm.message.AggregationSettings;
import com.zendeno.core.model.CallStats;
import com.zendeno.frontend.ProfilerView;
import com.zendeno.frontend.chart.options.TimeUnit;
import com.zendeno.frontend.chart.options.Unit;
import com.zendeno.frontend.tables.BaseStatsTable;
import com.zendeno.frontend.tables.MeasureUnit;
import com.zendeno.frontend.tables.SizeBarCellRenderer;

import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

public class NodeTableModel extends BaseStatsTable {
    /**
     * Preferred widths in pixels for columns 0 to 3, as returned by getColumnWidth.
     */
    private static final int NODE_WIDTH = 300;
    private static final int INHERENT_TIME_WIDTH = 200;
    private static final int COUNT_WIDTH = 50;
    private static final int COLUMN_COUNT = 4;
    private static final int TIME_COLUMN_INDEX = 3;
    private static final int TIME_WIDTH = 70;

    private SizeBarCellRenderer timeRenderer;
    private AggregationSettings context;
    private CallGraphNodeTable nodeTable;

    public NodeTableModel(CallGraphNodeTable nodeTable) {
        super(nodeTable, true);
        this.nodeTable = nodeTable;

        // One renderer instance draws every time-column cell: a bar measured in time units, with
        // no percentage and with right-aligned text.
        timeRenderer = new SizeBarCellRenderer(this, 0, MeasureUnit.TIME);
        timeRenderer.setRightAligned(false);
        timeRenderer.setShowPercent(false);
        timeRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
    }

    protected Unit getHeaderStyle() {
        return TimeUnit.automatic;
    }

    protected Unit getFooterStyle() {
        return null;
    }

    public int getColumnCount() {
        return 4;
    }

    public Object getValueAt(int row, int column) {
        if (column == TIME_COLUMN_INDEX) {
            // The renderer's counts object is shared by all cells. Each call only overwrites its
            // total with this row's getTotal() value before handing it to the renderer.
            SizeBarCellRenderer.BarCounts counts = timeRenderer.getCounts();
            counts.setTotal(getOwnTime(getRowObject(row)));
            return counts;
        } else
            return super.getValueAt(row, column);
    }

    public String getColumnName(int columnIndex) {
        if (columnIndex == TIME_COLUMN_INDEX)
            return "Total time";
        else
            return super.getColumnName(columnIndex);
    }

    public TableCellRenderer getColumnRenderer(int columnIndex) {
        if (columnIndex == TIME_COLUMN_INDEX) {
            return timeRenderer;
        } else
            return super.getColumnRenderer(columnIndex);
    }

    public void configureColumns(JTable table) {
        super.configureColumns(table);
        TableColumnModel columnModel = table.getColumnModel();
        // show the total time before the invocation count
        columnModel.moveColumn(TIME_COLUMN_INDEX, 2);
    }

    /**
     * Uses whatever aggregation settings setContext last stored, which are null before its first
     * call.
     */
    protected String getNodeLabel(Object rowObject) {
        Long id = ((CallStats) rowObject).getId();
        return ((ProfilerView)nodeTable.getOwner()).getMainPanel().formatNodeName(id, context);
    }

    protected long getInherentTime(Object rowObject) {
        return ((CallStats) rowObject).getInherited();
    }

    protected long getTotalTime(Object rowObject) {
        return ((CallStats) rowObject).getCalls();
    }

    protected long getAuxiliaryValue(Object rowObject) {
        return 0;
    }

    private long getOwnTime(Object rowObject) {
        return ((CallStats) rowObject).getTotal();
    }

    /**
     * A row whose id is 0 is treated as the root node.
     */
    protected boolean isRootNode(Object rowObject) {
        return ((CallStats) rowObject).getId() == 0;
    }

    protected MeasureUnit getPrimaryAlignment() {
        return MeasureUnit.TIME;
    }

    protected MeasureUnit getSecondaryAlignment() {
        return MeasureUnit.COUNT;
    }

    protected int getColumnWidth(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return NODE_WIDTH;
            case 1:
                return INHERENT_TIME_WIDTH;
            case 2:
                return COUNT_WIDTH;
            case TIME_COLUMN_INDEX:
                return TIME_WIDTH;
            default:
                return super.getColumnWidth(columnIndex);
        }
    }

    protected String getNodeHeader() {
        return "Node";
    }

    protected String getInherentTimeHeader() {
        return "Inherent Time";
    }

    protected String getInvocationHeader() {
        return "Inv.";
    }

    protected Comparator<Object> getComparator() {
        return new TotalTimeComparator();
    }

    public void setContext(AggregationSettings context) {
        this.context = context;
    }

    /**
     * Only sorting on the time column is handled here, by each row's getTotal(). The comparison
     * result is multiplied by -1 when ascending and by 1 otherwise. Sorting on any other column
     * falls through to the superclass comparator.
     */
    private class TotalTimeComparator extends ColumnComparator {
        public int compare(Object o1, Object o2) {
            if (getSortColumn() == TIME_COLUMN_INDEX) {
                long t1 = getOwnTime(o1);
                long t2 = getOwnTime(o2);
                return compareLongs(t1, t2) * (isAscending() ? -1 : 1);
            } else
                return super.compare(o1, o2);
        }
    }
}
