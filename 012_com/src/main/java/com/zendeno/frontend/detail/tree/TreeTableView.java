package com.zendeno.frontend.detail.tree;

import com.app.ui.cells.Suspendable;
import com.app.common.ui.treetable.TreeTable;
import com.app.ui.treetable.TreeTableRenderer;
import com.zendeno.frontend.tables.SizeBarCellRenderer;

import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;

public class TreeTableView extends TreeTable implements Suspendable {
    /**
     * Rows are 5px shorter than the default JTable row height.
     */
    private static final int ROW_HEIGHT = new JTable().getRowHeight() - 5;
    private SizeBarCellRenderer groupModel;
    private boolean keyboardDisabled = false;

    public TreeTableView(CallTreeModel ctm) {
        super(ctm);
    }

    /**
     * While suspended, no key binding of this component fires.
     */
    public int getConditionForKeyStroke(KeyStroke stroke) {
        if (keyboardDisabled) {
            return JComponent.UNDEFINED_CONDITION;
        }

        return super.getConditionForKeyStroke(stroke);
    }

    public void setSuspended(boolean suspended) {
        this.keyboardDisabled = suspended;
    }

    public SizeBarCellRenderer getGroupModel() {
        return groupModel;
    }

    public void setModel(TreeModel model) {
        // groupModel is created in initColumns, so a setModel call before that skips the bar
        // totals.
        if (groupModel != null) {
            CallTreeModel tm = (CallTreeModel)model;
            int depth = tm.getRootDepth();

            // Both bounds are divided by the root depth, which must be nonzero or the integer
            // division throws. The grand total is at least 1; for example, a lower bound of 0
            // gives 1.
            groupModel.setGrandTotal(Math.max(1L, tm.getLowerBound() / depth));
            groupModel.setTotal(tm.getUpperBound() / depth);
        }

        super.setModel(model);
    }

    protected AbstractTreeView getController() {
        return getTreeModel().getController();
    }

    protected void initColumns() {
        CallTreeModel model = (CallTreeModel)getModel();
        groupModel = new SizeBarCellRenderer(null, ROW_HEIGHT, model.getSortMode());
        super.initColumns();

        setLargeModel(true);
    }

    protected void initTable() {
        super.initTable();
        getTable().getTableHeader().setDefaultRenderer(new ColumnHeaderRenderer(this));
    }

    protected void initListeners2() {
        super.initListeners2();

        final JTableHeader header = getTable().getTableHeader();
        header.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {
                int column = header.columnAtPoint(event.getPoint());
                // The view column index is converted to the model index before sorting. Clicks
                // outside any column (-1) are ignored.
                if (column > -1) {
                    column = getTable().convertColumnIndexToModel(column);
                    if (column > -1) {
                        getController().setSortColumn(column);
                    }
                }
            }
        });
    }

    protected TableColumnModel createColumnModel() {
        return getController().createColumnModel(this);
    }

    protected TreeCellRenderer createCellRenderer() {
        return getController().createCellRenderer();
    }

    protected TreeTableRenderer createRenderer(JTable table, TreeCellRenderer cellRenderer) {
        return getController().getCellEditor(table, cellRenderer);
    }

    protected boolean exceedsInsets(Insets insets, int row, int column) {
        // Only rows more than two path elements deep can exceed the insets, so the root and its
        // direct children never do.
        return super.exceedsInsets(insets, row, column) && getPathForRow(row).getPathCount() > 2;
    }

    //-------------------------- private methods

    private CallTreeModel getTreeModel() {
        return (CallTreeModel)getModel();
    }

}
