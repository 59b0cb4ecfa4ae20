/*
 * A single-selection tree over a ThreadTreeModel that asks each node for its own text style and
 * suffix when the node implements TextStyleProvider, and otherwise falls back to plain text and
 * the base tree's suffix. Row text is stripped of styling markup. In the application's test mode
 * it reports no expanded paths.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.StyledCellRenderer;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.tree.BaseTree;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.display.base.tree.style.TextStyleProvider;

import java.util.Collections;
import java.util.Enumeration;

import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class StyledTreeView extends BaseTree implements TextStyleProvider {
    public StyledTreeView(ThreadTreeModel treeModel) {
        super(treeModel);
        setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    }

    /**
     * In test mode callers always get an empty enumeration, so no expanded paths are reported for
     * any parent.
     */
    @Override
    public Enumeration<TreePath> getExpandedDescendants(TreePath parent) {
        if (FrontendApplication.getInstance().isTestMode()) {
            return Collections.emptyEnumeration();
        }
        return super.getExpandedDescendants(parent);
    }

    /**
     * Returns null whenever the installed cell renderer is not a CallTreeCellRenderer2.
     */
    @Override
    protected StyledCellRenderer getStyledRenderer() {
        TreeCellRenderer renderer = getCellRenderer();
        if (renderer instanceof CallTreeCellRenderer2) {
            return (CallTreeCellRenderer2) renderer;
        }
        return null;
    }

    @Override
    public TextStyleProvider.TextStyle getTextStyle(TreePath treePath) {
        Object lastPathComponent = treePath.getLastPathComponent();
        if (lastPathComponent instanceof TextStyleProvider) {
            return ((TextStyleProvider) lastPathComponent).getTextStyle(treePath);
        }
        return TextStyleProvider.TextStyle.PLAIN;
    }

    /**
     * A node that returns a null suffix falls through to the base tree's suffix, as does a node
     * that is not a TextStyleProvider.
     */
    @Override
    public String getSuffix(TreePath treePath) {
        Object lastPathComponent = treePath.getLastPathComponent();
        if (lastPathComponent instanceof TextStyleProvider) {
            String suffix = ((TextStyleProvider) lastPathComponent).getSuffix(treePath);
            if (suffix != null) {
                return suffix;
            }
        }
        return super.getSuffix(treePath);
    }

    public ThreadTreeModel getTreeModel() {
        return (ThreadTreeModel) super.getModel();
    }

    /**
     * Whatever text the base class builds for the value is passed through toPlainText, so the
     * returned string carries no styling markup.
     */
    @Override
    public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        return StyledLabelUtil.toPlainText(super.convertValueToText(value, selected, expanded, leaf, row, hasFocus));
    }

    /**
     * This cannot recurse, because getTreeModel reads super.getModel rather than this override.
     */
    @Override
    public TreeModel getModel() {
        return getTreeModel();
    }
}
