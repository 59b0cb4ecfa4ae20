/*
 * A table view of method nodes with multi-row selection. Callers fill it through setNodes and read
 * the selected rows back as MethodNode objects. A double click on a row selects only that row and
 * fires a "doubleClick" property change for the page that owns the table. The ThreadStatusSource
 * given to the constructor reaches the model's thread status column through showExportDialog. The
 * model is built by createModel through createModel3 and kept in model3 for setRootNode.
 */
package com.zendeno.frontend.callgraph;

import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.frontend.views2.CpuViewBase;
import com.zendeno.frontend.table.ContextMenuBuilder;
import com.zendeno.frontend.table.DefaultContextMenuBuilder;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.table.TableView;
import com.zendeno.integrations.data.MethodNode;
import com.zendeno.view.ViewSettingsBase;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

public class NodeTablePanel extends TableView
{
    public static final String DOUBLE_CLICK = "doubleClick";
    private NodeTableModel model3;
    private ThreadStatusSource listener;

    public NodeTablePanel(CpuViewBase view, ThreadStatusSource listener)
    {
        super(view);
        this.listener = listener;
        // The source is stored before initComponents, so it is already set when the model's
        // columns ask for it.
        initComponents();
    }

    @Override
    protected void refreshSelection()
    {
    }

    public void addSelectionListener(ListSelectionListener listener)
    {
        getTable().getSelectionModel().addListSelectionListener(listener);
    }

    @Override
    public void onLayoutChanged()
    {
        // Any layout change discards the current selection.
        resetSelection();
    }

    @Override
    public ViewSettingsBase getSelectedObject()
    {
        return null;
    }

    public List<MethodNode<MethodInfo2>> getSelectedNodes()
    {
        // Rows are returned in the order getSelectedRows gives. With no selection the result is an
        // empty list, never null.
        int[] selection = getTable().getSelectedRows();
        List<MethodNode<MethodInfo2>> result = new ArrayList<>(selection.length);
        NodeTableModel dataModel = (NodeTableModel) getDataModel();
        for (int row : selection)
            result.add(dataModel.toMethodNode(dataModel.getRow(row)));
        return result;
    }

    public ThreadStatusSource showExportDialog()
    {
        // Returns the ThreadStatusSource given to the constructor. NodeTableModel hands it to its
        // ThreadStatusColumn.
        return listener;
    }

    @Override
    public boolean handleMouseClick(JTable table, MouseEvent mouseEvent)
    {
        if (mouseEvent.getClickCount() == 2)
        {
            int row = table.rowAtPoint(mouseEvent.getPoint());
            // rowAtPoint returns -1 below the last row; then the selection is left as it is and no
            // event fires, but the click still counts as handled.
            if (row > -1)
            {
                table.getSelectionModel().setSelectionInterval(row, row);
                firePropertyChange(DOUBLE_CLICK, false, true);
            }
            return true;
        }
        return false;
    }

    public void clearSelectionAndScrollToTop()
    {
        JTable jTable = getTable();
        jTable.clearSelection();
        // A zero-size rectangle at the origin scrolls the view back to the top-left.
        jTable.scrollRectToVisible(new Rectangle(0, 0, 0, 0));
    }

    @Override
    public String getTitle()
    {
        return "Nodes";
    }

    protected NodeTableModel createModel3()
    {
        // The model is kept typed in model3 so setRootNode can reach it without a cast.
        this.model3 = new NodeTableModel(this);
        return this.model3;
    }

    @Override
    protected ContextMenuBuilder createPopupMenu()
    {
        return new DefaultContextMenuBuilder(this, true);
    }

    @Override
    protected void initTable()
    {
        super.initTable();
        // Allows several separate row ranges to be selected together.
        getTable().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }

    public void setRootNode(AggregationLevel root)
    {
        this.model3.setRoot(root);
    }

    public void setNodes(List<MethodNode<MethodInfo2>> methodNodes)
    {
        ((NodeTableModel) getDataModel()).clearRows();
        // Old rows and both selection states are cleared before the new rows go in, so no stale
        // selection indexes point into the new data.
        onLayoutChanged();
        getTable().clearSelection();
        // An ArrayList is passed through as is. Any other List is copied into a new ArrayList,
        // because setRows takes an ArrayList.
        if (methodNodes instanceof ArrayList)
        {
            ((NodeTableModel) getDataModel()).setRows((ArrayList) methodNodes);
        }
        else
        {
            ((NodeTableModel) getDataModel()).setRows(new ArrayList(methodNodes));
        }
        refreshTable();
    }

    @Override
    protected SortableTableModel createModel()
    {
        return createModel3();
    }

    public static interface ThreadStatusSource
    {
        public abstract ThreadStatus2 getThreadStatusSelection();
    }
}
