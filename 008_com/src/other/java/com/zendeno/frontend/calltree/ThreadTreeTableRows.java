/*
 * Supplies the values for each call tree table row. Each node is resolved first, then the row gets
 * the transformed long text, the total time relative to the model's total, an average only when
 * the view has an average column, the call count and extra text. Subclasses can override the
 * average, count, extra text and extra bar value.
 */
package com.zendeno.frontend.calltree;

import com.sylanex.base.widgets.treetable.TreeTableModel;
import com.zendeno.core.model.CallTreeData;
import com.zendeno.frontend.shared.views.treeview.TreeTableBase;
import com.zendeno.frontend.views.profiling.common.PercentBarRenderer;

import java.util.ArrayList;

import javax.swing.JTree;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreeCellRenderer;

public class ThreadTreeTableRows extends TreeTableBase {

    private AbstractTreeView context;

    public ThreadTreeTableRows(AbstractTreeView context, TreeTableModel model, TreeCellRenderer renderer) {
        super(model, renderer);

        this.context = context;
    }    

    public AbstractTreeView getContext() {
        return context;
    }

    /**
     * Returns the cell renderer of column 3 only when the view has an average column and null
     * otherwise, so callers must handle null.
     */
    public ValueFormatRenderer getValueRenderer() {
        if (context.hasAverageColumn()) {
            TableColumn column = getTable().getColumnModel().getColumn(3);
            return (ValueFormatRenderer) column.getCellRenderer();
        } else {
            return null;
        }
    }

    @Override
    protected void addRowValues(Object userObject, JTree tree, ArrayList<Object> rowValues) {
        ProfileTreeNode node = (ProfileTreeNode) userObject;
        node.ensureResolved();
        rowValues.add(context.transformQueryString(node.getLongText()));
        CallTreeModel treeModel = (CallTreeModel) tree.getModel();
        rowValues.add(node.getData().getTotalTime() / treeModel.getTotalTime());
        if (context.hasAverageColumn()) {
            rowValues.add(computeAverage(node));
        }
        rowValues.add(getCount(node));
        rowValues.add(getExtraText(node.getData()));
    }

    /**
     * Integer division truncates: a total of 900 over a count of 4 gives 225, and 10 over 4 gives
     * 2. A count of 0 returns the total unchanged instead of dividing.
     */
    protected Object computeAverage(ProfileTreeNode node) {
        int count = node.getData().getCount();
        long value = node.getData().getTotalTime();
        if (count == 0) {
            return value;
        } else {
            return value / count;
        }
    }

    protected Object getCount(ProfileTreeNode node) {
        return node.getData().getCount();
    }

    protected String getExtraText(CallTreeData.CallTreeEntry data) {
        return "";
    }

    protected long getExtraValue(CallTreeData.CallTreeEntry data) {
        return 0;
    }

    /**
     * The cell's percent is the extra value divided by the model's total time. With the default
     * extra value of 0 it stays 0 unless a subclass overrides getExtraValue.
     */
    @Override
    protected void configureCell(PercentBarRenderer.Cell cell, JTree tree, Object userObject, long value) {
        super.configureCell(cell, tree, userObject, value);
        CallTreeModel model = (CallTreeModel) tree.getModel();
        ProfileTreeNode node = (ProfileTreeNode) userObject;
        CallTreeData.CallTreeEntry data = node.getData();
        cell.setPercent((int) (getExtraValue(data) / model.getTotalTime()));
    }

}
