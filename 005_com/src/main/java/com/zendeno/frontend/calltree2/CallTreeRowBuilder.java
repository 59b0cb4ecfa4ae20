/*
 * Supplies the per-column cell values and the bar maximum for call-tree rows in a tree table.
 * collectChildren fills the argument list in column order: label, then the optional value and
 * average, then the invocation count and an extra string. Protected hooks let subclasses change
 * the average, invocation, extra and maximum values. The value column and the bar maximum are
 * divided by the tree model's value divisor.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.treetable.TreeTableModel;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.frontend.calltree.legend.BaseTreeRenderer;
import com.zendeno.frontend.display.DisplayText;
import com.zendeno.frontend.table.bar.BarStats;

import java.util.ArrayList;

import javax.swing.JTree;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

public class CallTreeRowBuilder extends BaseTreeRenderer {

    private CallTreeContext view;

    public CallTreeRowBuilder(CallTreeContext view, TreeTableModel treeModel, TreeCellRenderer icon) {
        super(treeModel, icon);
        this.view = view;
    }

    public CallTreeContext getView() {
        return view;
    }

    /**
     * Returns the renderer of column index 3, which is the invocation column in collectChildren's
     * order when the value and average columns are both shown. Returns null when the average
     * column is hidden.
     */
    public ValueFormatter getCellRenderer2() {
        if (view.isAverageColumnShown()) {
            TableColumn invocationsColumn = getTable().getColumnModel().getColumn(3);
            return ((ValueFormatter)invocationsColumn.getCellRenderer());
        } else
            return null;
    }

    @Override
    protected void collectChildren(Object value, JTree tree, ArrayList<Object> args) {

        CallTreeNode node = (CallTreeNode) value;
        // Loads the node before its label and values are read.
        node.ensureLoaded();

        Object nameDecorator = DisplayText.create(node.buildLabel(), isNumericColumn());
        args.add(nameDecorator);

        // The order of args must match the columns, and the average column exists only when the
        // value column does.
        if (view.isValueColumnShown()) {
            long value1 = node.getTree().getValue();

            args.add(value1 / ((ThreadTreeModel)tree.getModel()).getValueDivisor());
            if (view.isAverageColumnShown()) {
                args.add(getAverageValue(node));
            }
        }

        args.add(getInvocationValue(node));
        args.add(getExtraValue(node.getTree()));
    }

    protected boolean isNumericColumn() {
        return false;
    }

    protected Object getAverageValue(CallTreeNode node) {
        int hits = node.getTree().getInvocationCount();
        long value = node.getTree().getValue();
        // Zero hits return the raw value instead of dividing by zero; for example, a value of 1200
        // with 4 hits gives 300.
        return hits == 0 ? value : value / hits;
    }

    protected Object getInvocationValue(CallTreeNode node) {
        return node.getTree().getInvocationCount();
    }

    protected String getExtraValue(CallTreeNode2 callTreeNode2) {
        return "";
    }

    /**
     * Returns 0 here, so the bar maximum stays 0 unless a subclass overrides this.
     */
    protected long getMaximumValue(CallTreeNode2 node) {
        return 0L;
    }

    @Override
    protected void setValue(BarStats progressStats, JTree tree, Object value, long max) {
        super.setValue(progressStats, tree, value, max);
        // Replaces the maximum set by the base class; for example, a maximum of 5,000,000 with a
        // divisor of 1000 gives 5000.
        long value1 = getMaximumValue(((CallTreeNode) value).getTree());
        progressStats.setMaximum((int) (value1 / ((ThreadTreeModel)tree.getModel()).getValueDivisor()));
    }

    @Override
    protected Object getNodeLabel(DefaultMutableTreeNode node) {
        // Every node gets the same hot-spot icon.
        return HOTSPOT_ICON;
    }

}
