/*
 * Multi-select table of call graph nodes built on BaseStatsView. createModel hands back a
 * NodeTableModel and keeps it in model2, so setViewType can later switch how node names are
 * grouped. Selected rows are read back from the data model as CallGraphNode objects, and a
 * double-click selects the row under the pointer and fires DOUBLE_CLICK instead of opening the
 * popup.
 */
package com.zendeno.frontend.callgraph;

import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.model.CallGraphNode;
import com.zendeno.frontend.views.BaseView;
import com.zendeno.frontend.i.a.table.BaseStatsView;
import com.zendeno.frontend.i.a.table.ProfileSummaryPanel;
import com.zendeno.frontend.history.table.BaseTableView;
import com.zendeno.frontend.history.table.MonitorTableModel;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

public class NodeTable extends BaseStatsView {
    /**
     * Fired with old value false and new value true, so every double-click on a row reaches
     * PropertyChangeListeners.
     */
    public static final String DOUBLE_CLICK = "doubleClick";

    /**
     * Set only in createModel2, so setViewType works only after the model has been created.
     */
    private NodeTableModel model2;
    private NodeSelectionSource source2;

    public NodeTable(BaseView owner, NodeSelectionSource source) {
        super(owner);
        this.source2 = source;
        setSelectionRestore(true);
        setPanelName(getSortLabel());
    }

    public void addSelectionListener(ListSelectionListener listener) {
        getTable().getSelectionModel().addListSelectionListener(listener);
    }

    public void removeSelectionListener(ListSelectionListener listener) {
        getTable().getSelectionModel().removeListSelectionListener(listener);
    }

    public CallGraphNode[] getSelectedNodes() {
        // Yields an empty array when nothing is selected; each row is cast to CallGraphNode.
        int[] selectedRows = getTable().getSelectedRows();
        CallGraphNode[] nodes = new CallGraphNode[selectedRows.length];
        for (int i=0; i<selectedRows.length; i++) {
            nodes[i] = (CallGraphNode) ((NodeTableModel) getDataModel()).getRow(selectedRows[i]);
        }
        return nodes;
    }

    @Override
    protected String getSortLabel() {
        return "Nodes";
    }

    protected NodeTableModel createModel2() {
        model2 = new NodeTableModel(this);
        return model2;
    }

    @Override
    protected boolean isMultiSelect() {
        // Several nodes can be selected at once.
        return true;
    }

    @Override
    protected BaseTableView createPopupMenu() {
        return new ProfileSummaryPanel(this, true);
    }

    public void setViewType(GroupingType aggregation) {
        model2.setNameType(aggregation);
    }

    @Override
    protected MonitorTableModel createModel() {
        return createModel2();
    }

    public NodeSelectionSource getSource2() {
        return source2;
    }

    @Override
    public boolean shouldSkipPopup(JTable table, MouseEvent event) {
        // Double-clicks always return true so no popup opens, even when the click falls outside
        // the rows and row is -1; other clicks return false.
        if (event.getClickCount() == 2) {
            int row = table.rowAtPoint(event.getPoint());
            if (row > -1) {
                table.getSelectionModel().setSelectionInterval(row, row);
                firePropertyChange(DOUBLE_CLICK, false, true);
            }
            return true;
        }
        return false;
    }

    public void resetView() {
        JTable table = getTable();
        table.clearSelection();
        // An empty rectangle at the origin scrolls the table back to its top-left corner.
        table.scrollRectToVisible(new Rectangle(0, 0, 0, 0));
    }
}
