/*
 * Shows call-graph nodes (CallStats) in a filterable, sortable table where several rows can be
 * selected at once, and returns those selections as CallStats arrays. Selection listeners are
 * attached directly to the table's selection model. A double click on a row selects only that row
 * and fires the DOUBLE_CLICK_PROPERTY change, so an owner can treat it as confirmation. The
 * aggregation level is passed through to the node model kept from createNodeModel.
 */
package com.zendeno.frontend.callgraph;

import com.zendeno.core.comm.request.AggregationSettings;
import com.zendeno.core.model.CallStats;
import com.zendeno.frontend.view.SectionView;
import com.zendeno.frontend.table.SortMenuBuilder;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.tables.DetailView;
import com.zendeno.frontend.tables.TableView;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

public class CallGraphNodeTable extends TableView {
    public static final String DOUBLE_CLICK_PROPERTY = "doubleClick";

    private NodeTableModel nodeModel;

    public CallGraphNodeTable(SectionView section) {
        super(section);
        setFilterEnabled(true);
        initTable();
    }

    public void addSelectionListener(ListSelectionListener listener) {
        getTable().getSelectionModel().addListSelectionListener(listener);
    }

    public void removeSelectionListener(ListSelectionListener listener) {
        getTable().getSelectionModel().removeListSelectionListener(listener);
    }

    /**
     * Returns one CallStats per selected row, in the order getSelectedRows reports them; with
     * nothing selected the array is empty.
     */
    public CallStats[] getSelectedNodes() {
        int[] selectedRows = getTable().getSelectedRows();
        CallStats[] nodes = new CallStats[selectedRows.length];

        for (int i = 0; i < selectedRows.length; i++) {
            int row = selectedRows[i];
            nodes[i] = (CallStats) ((NodeTableModel) getDataModel()).getRow(row);
        }

        return nodes;
    }

    // a double click selects the row under the mouse and notifies listeners
    public boolean handleHeaderMouse(JTable table, MouseEvent event) {
        // Any double click counts as handled, even one that lands off every row and selects
        // nothing. The event fires from false to true, so old and new values always differ and
        // each double click on a row reaches the listeners.
        if (event.getClickCount() == 2) {
            int rowAtPoint = table.rowAtPoint(event.getPoint());

            if (rowAtPoint > -1) {
                table.getSelectionModel().setSelectionInterval(rowAtPoint, rowAtPoint);
                firePropertyChange(DOUBLE_CLICK_PROPERTY, false, true);
            }

            return true;
        } else {
            return false;
        }
    }

    public void resetSelection() {
        JTable table = getTable();
        table.clearSelection();
        // Scrolls back to the top-left corner so the cleared table starts at its first row.
        table.scrollRectToVisible(new Rectangle(0, 0, 0, 0));
    }

    protected String getItemTypeName() {
        return "Nodes";
    }

    /**
     * nodeModel is assigned only here, so setAggregation depends on createModel having already
     * run.
     */
    protected NodeTableModel createNodeModel() {
        nodeModel = new NodeTableModel(this);
        return nodeModel;
    }

    protected void createComponents() {
        super.createComponents();
        // Multiple interval selection lets getSelectedNodes return several nodes at once.
        getTable().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }

    protected SortMenuBuilder createSortMenuHelper() {
        return new DetailView(this, true);
    }

    public void setAggregation(AggregationSettings aggregation) {
        nodeModel.setAggregationLevel(aggregation);
    }

    protected SortableTableModel createModel() {
        return createNodeModel();
    }
}
