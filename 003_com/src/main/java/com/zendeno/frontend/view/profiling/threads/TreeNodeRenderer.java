/*
 * Table adapter for thread call trees that blanks the value cells of highlighted rows and defers
 * icons and compact mode to the call tree view. A row is highlighted only when all three hold: it
 * is an instrumentation session, the row's node is not a ProbeTreeNode, and the view cannot show
 * recorded calls.
 */
package com.zendeno.frontend.view.profiling.threads;

import com.welneria.framework.gui.treetable.TreeTableColumns;
import com.zendeno.frontend.tree.node.ProbeTreeNode;
import com.zendeno.frontend.view.profiling.calltree.CallTreeCells;
import com.zendeno.frontend.view.profiling.calltree.CallTreeNode;
import com.zendeno.frontend.view.profiling.calltree.CallTreeTableAdapter;
import com.zendeno.frontend.calltree.CallTreeView;
import com.zendeno.frontend.view.profiling.statistics.StatisticsCells;

import javax.swing.Icon;
import javax.swing.tree.TreeCellRenderer;

public class TreeNodeRenderer extends CallTreeTableAdapter {

    public TreeNodeRenderer(CallTreeView callTree, TreeTableColumns columnProvider, TreeCellRenderer treeCellRenderer) {
        super(callTree, columnProvider, treeCellRenderer);
    }

    @Override
    protected Object getPrimaryValue(CallTreeNode node) {
        // Highlighted rows show an empty primary cell instead of the value.
        if (isHighlighted(node)) {
            return CallTreeCells.EMPTY;
        } else {
            return super.getPrimaryValue(node);
        }
    }

    @Override
    protected Object getSecondaryValue(CallTreeNode node) {
        // Highlighted rows also get an empty secondary cell; all other rows use the inherited
        // value.
        if (isHighlighted(node) && !(getCallTreeView().canShowRecordedCalls())) {
            return StatisticsCells.EMPTY;
        } else {
            return super.getSecondaryValue(node);
        }
    }

    private boolean isHighlighted(CallTreeNode node) {
        return isHighlightEnabled() && (!(node.getNode() instanceof ProbeTreeNode)) && (!(getCallTreeView().canShowRecordedCalls()));
    }

    private boolean isHighlightEnabled() {
        return getCallTreeView().isInstrumentationSession();
    }

    @Override
    protected Icon getIcon(Object element) {
        // The view's own icon for the element wins; the adapter's default is used only when the
        // view returns null.
        Icon icon = getCallTreeView().getNodeIcon(element);
        if (icon != null) {
            return icon;
        } else {
            return super.getIcon(element);
        }
    }

    @Override
    protected boolean isCompact() {
        return getCallTreeView().isCompactMode();
    }
}
