/*
 * Table model for thread call trees that turns each ThreadTreeNode into a row of cell values. Each
 * node is refreshed before its row is built. The columns written depend on whether the view shows
 * the value and detail columns. Subclasses refine the row through the protected hooks for the
 * label, the call value behind the bar, the average and the call count.
 */
package com.zendeno.frontend.calltree.tracking;

import com.welneria.framework.gui.treetable.TreeTableColumns;
import com.zendeno.core.model.CallTree;
import com.zendeno.frontend.shared.views.TextFormatter;
import com.zendeno.frontend.shared.views.tree.TreeTableModel;
import com.zendeno.frontend.views.calltree.render.cells.Cell;

import java.util.ArrayList;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

public class CallTreeTableModel extends TreeTableModel {
    private ThreadTreeView view;

    public CallTreeTableModel(ThreadTreeView view, TreeTableColumns columns, TreeCellRenderer renderer) {
        super(columns, renderer);
        this.view = view;
    }

    public ThreadTreeView getView() {
        return view;
    }

    /**
     * The detail column is read at index 3 and its renderer cast to TimeFormatter; with no detail
     * column shown this returns null.
     */
    public TimeFormatter getDetailRenderer() {
        return view.showsDetailColumn() ? (TimeFormatter)getTable().getColumnModel().getColumn(3).getCellRenderer() : null;
    }

    @Override
    protected void fillRow(Object root, JTree tree, ArrayList<Object> rowValue) {
        ThreadTreeNode node = (ThreadTreeNode) root;
        node.refresh();

        rowValue.add(TextFormatter.format(node.getName(), isDetailed()));

        if (view.showsValueColumn()) {
            // The node's value is divided by the total samples of the whole tree model to give its
            // share.
            rowValue.add(node.getCallTree().getValue() / ((ThreadTreeModel)tree.getModel()).getTotalSamples());
            if (view.showsDetailColumn()) {
                rowValue.add(getAverageValue(node));
            }
        }

        rowValue.add(getCallCount(node));
        rowValue.add(getLabel(node.getCallTree()));
    }

    protected boolean isDetailed() {
        return false;
    }

    /**
     * The zero check avoids division by zero: value 900 over 3 samples gives 300, and 0 samples
     * returns the raw value.
     */
    protected Object getAverageValue(ThreadTreeNode node){
        int sampleCount = node.getCallTree().getSampleCount();
        long value = node.getCallTree().getValue();
        return sampleCount == 0 ? value : value / sampleCount;
    }

    protected Object getCallCount(ThreadTreeNode node) {
        return node.getCallTree().getSampleCount();
    }

    /**
     * Default label is empty; subclasses supply text for the last column.
     */
    protected String getLabel(CallTree callTree) {
        return "";
    }

    /**
     * Default 0 makes the bar in fillExtras 0 unless a subclass overrides it.
     */
    protected long getCallValue(CallTree callTree) {
        return 0;
    }

    @Override
    protected void fillExtras(Cell cell, JTree tree, Object node,
                    long maxValue) {
        super.fillExtras(cell, tree, node, maxValue);
        // The bar value is the call value divided by the tree's total samples, cast to int.
        cell.setBarValue((int)(getCallValue(((ThreadTreeNode)node).getCallTree()) / ((ThreadTreeModel)tree.getModel()).getTotalSamples()));
    }

    @Override
    protected Object getNodeValue(DefaultMutableTreeNode node) {
        return rootValue;
    }
}
