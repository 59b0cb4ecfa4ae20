/*
 * A table model for NodeTablePanel whose rows are MethodNode objects. It adds self-time, bar,
 * call-count and thread-status columns. Each pass through filterRows rescales the bar column from
 * the rows' self values, and setRows refreshes the thread status column after the base class
 * stores the rows. The aggregation level set through setRoot is kept for readers of getRoot.
 */
package com.zendeno.frontend.callgraph;

import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.core.recording.AggregationLevel;
import com.zendeno.frontend.cpu.common.dialog.BarScale;
import com.zendeno.frontend.cpu.graph.callgraph.columns.BarColumn;
import com.zendeno.frontend.cpu.graph.callgraph.columns.CallCountColumn;
import com.zendeno.frontend.cpu.graph.callgraph.columns.SelfTimeColumn;
import com.zendeno.frontend.cpu.graph.callgraph.columns.ThreadStatusColumn;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.table.TableView;
import com.zendeno.integrations.data.MethodNode;

import java.util.ArrayList;
import java.util.List;

public class NodeTableModel extends SortableTableModel
{
    private AggregationLevel root;

    public NodeTableModel(NodeTablePanel table)
    {
        super(table);
    }

    public NodeTablePanel getSourceTable()
    {
        return (NodeTablePanel) super.getOwner();
    }

    protected MethodNode<MethodInfo2> toMethodNode(Object obj)
    {
        // The cast is unchecked; every row object must be a MethodNode.
        return (MethodNode<MethodInfo2>) obj;
    }

    @Override
    protected ArrayList filterRows(ArrayList rows)
    {
        // The maximum starts at 1, and the total is clamped to at least 1 below, so the bar scale
        // never gets a zero range or total. For example, self values 30, 50 and 20 give a range of
        // 50 and a total of 100; an empty row list gives 1 and 1.
        long bstTop = 1L;
        long bstTotal = 0L;

        // scale the bar column to the largest and the summed self values
        for (Object obj : rows)
        {
            MethodNode<MethodInfo2> node = toMethodNode(obj);
            long time = node.getSelfValue();
            bstTop = Math.max(bstTop, time);
            bstTotal += time;
        }

        BarScale scale = ((BarColumn) findColumn(BarColumn.class)).getScale();
        scale.setTotal(Math.max(1L, bstTotal));
        scale.setRange(bstTop, 0L);
        // The rows come back unchanged; this method only updates the bar scale.
        return rows;
    }

    @Override
    protected void defineColumns(List columns)
    {
        super.defineColumns(columns);
        columns.add(new SelfTimeColumn(this));
        columns.add(new BarColumn(this).withPercent(true));
        columns.add(new CallCountColumn(this));
        // The thread status column gets its source from the owning NodeTablePanel.
        columns.add(new ThreadStatusColumn(getSourceTable().showExportDialog(), this));
    }

    @Override
    protected Object toRowValue(Object obj)
    {
        return toMethodNode(obj);
    }

    @Override
    public TableView getOwner()
    {
        return getSourceTable();
    }

    public AggregationLevel getRoot()
    {
        return this.root;
    }

    public void setRoot(AggregationLevel root)
    {
        this.root = root;
    }

    @Override
    public void setRows(ArrayList methodNodes)
    {
        super.setRows(methodNodes);
        ThreadStatusColumn statusColumn = (ThreadStatusColumn) findColumn(ThreadStatusColumn.class);
        // The status column is refreshed after every row replacement, so it matches the newly
        // loaded nodes.
        statusColumn.refreshStatus();
    }
}
