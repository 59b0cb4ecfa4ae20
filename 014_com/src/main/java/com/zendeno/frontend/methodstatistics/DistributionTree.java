/*
 * Table model behind the method statistics table, where each row is a ThreadSampleData for one
 * method. It defines the distribution columns and converts incoming rows by casting them to
 * ThreadSampleData. It then filters them through the controller's view filter and the thread state
 * selected in the owning MethodStatisticsPanel. Whenever rows are set, every DistributionCellNode
 * column is refreshed first.
 */
package com.zendeno.frontend.methodstatistics;

import com.zendeno.core.calltree.ThreadSampleData;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.cpu.views.methodstatistics.columns.DistributionCellNode;
import com.zendeno.frontend.cpu.views.methodstatistics.columns.DistributionCopyNode;
import com.zendeno.frontend.cpu.views.methodstatistics.columns.DistributionCountNode;
import com.zendeno.frontend.cpu.views.methodstatistics.columns.DistributionDurationNode;
import com.zendeno.frontend.cpu.views.methodstatistics.columns.DistributionExportNode;
import com.zendeno.frontend.cpu.views.methodstatistics.columns.DistributionFilterNode;
import com.zendeno.frontend.cpu.views.methodstatistics.columns.DistributionHeaderNode;
import com.zendeno.frontend.cpu.views.methodstatistics.columns.DistributionResetNode;
import com.zendeno.frontend.cpu.views.methodstatistics.columns.DistributionSortNode;
import com.zendeno.frontend.cpu.views.methodstatistics.columns.DistributionToggleNode;
import com.zendeno.frontend.table.ColumnDefinition;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.table.TableView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DistributionTree extends SortableTableModel {
    //~ Constructors ---------------------------------------------------------------------------------------------------

    public DistributionTree(MethodStatisticsPanel owner) {
        super(owner);
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    protected ThreadSampleData toSampleData(Object o) {
        // A row of any other type throws ClassCastException here.
        return (ThreadSampleData) o;
    }

    public MethodStatisticsPanel getStatisticsPanel() {
        return (MethodStatisticsPanel) super.getOwner();
    }

    @Override
    protected void defineColumns(List columnDefinitions) {
        super.defineColumns(columnDefinitions);

        // Columns appear in the order they are added here; the toggle column starts selected.
        MethodStatisticsPanel owner = getStatisticsPanel();
        columnDefinitions.add(new DistributionHeaderNode(owner));
        columnDefinitions.add(new DistributionToggleNode(owner).setSelectedByDefault(true));
        columnDefinitions.add(new DistributionDurationNode(owner));
        columnDefinitions.add(new DistributionCountNode(owner));
        columnDefinitions.add(new DistributionSortNode(owner));
        columnDefinitions.add(new DistributionFilterNode(owner));
        columnDefinitions.add(new DistributionExportNode(owner));
        columnDefinitions.add(new DistributionCopyNode(owner));
        columnDefinitions.add(new DistributionResetNode(owner));
    }

    @Override
    protected ArrayList filterRows(ArrayList rows) {
        // Builds a new list rather than editing the given one, and keeps the row order.
        MethodStatisticsPanel owner = getStatisticsPanel();
        ProfilingController controller = ((SessionFrame) owner.getSessionFrame()).getController();
        ThreadStatus2 threadState = getThreadStatus();
        ArrayList filtered = new ArrayList();

        for (Iterator it = rows.iterator(); it.hasNext();) {
            ThreadSampleData stats = (ThreadSampleData) it.next();
            // A row is kept only if its filter key matches the view filter, it has samples at all
            // and it has samples in the selected thread state; a method with total 12 but none for
            // the chosen state is dropped.
            if (controller.matchesViewFilter(DistributionHeaderNode.toFilterKey(stats, owner)) && (stats.getTotal() > 0) && (stats.totalFor(threadState) > 0)) {
                filtered.add(stats);
            }
        }

        return filtered;
    }

    @Override
    public void setRows(ArrayList rows) {
        // Column nodes are refreshed before the superclass takes the new rows.
        refreshNodes();
        super.setRows(rows);
    }

    public void refreshNodes() {
        for (ColumnDefinition columnDefinition : getColumns()) {
            // Other column types are left as they are.
            if (columnDefinition instanceof DistributionCellNode) {
                ((DistributionCellNode) columnDefinition).refresh();
            }
        }
    }

    private ThreadStatus2 getThreadStatus() {
        // The thread state is read from the panel on each call, so filtering follows the current
        // choice.
        MethodStatisticsPanel owner = getStatisticsPanel();
        return owner.getThreadState();
    }

    @Override
    public TableView getOwner() {
        // Returns the statistics panel, the same object passed to the constructor.
        return getStatisticsPanel();
    }

    @Override
    protected Object convertRow(Object dataObject) {
        return toSampleData(dataObject);
    }
}
