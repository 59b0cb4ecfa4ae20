/*
 * Shows details for the selected tree node in the view's window. The text and Format2 come from
 * the tree when it implements TreeTextSource, and otherwise from the node's toString and PLAIN.
 * The detail data comes from the view's getNodeDetails. With several nodes selected it shows only
 * a fixed message. The public node-based methods wrap a node in a TreePath, so the same lookups
 * work without a selection.
 */
package com.zendeno.frontend.tree.action;

import com.welneria.framework.gui.KeyBindings;
import com.zendeno.frontend.widgets.DetailDialog;
import com.zendeno.frontend.widgets.DetailProvider;
import com.zendeno.frontend.calltree.CallTreeViewBase;

import java.awt.event.KeyEvent;

import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class ShowNodeDetailsAction extends TreeAction {
    public static final String MULTIPLE_SELECTION_MESSAGE = "multiple nodes selected";

    public static final KeyStroke SHOW_DETAILS_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_I,
                                                                            KeyEvent.ALT_MASK | KeyBindings.SHORTCUT_MASK);

    private CallTreeViewBase treeView;

    public ShowNodeDetailsAction(CallTreeViewBase treeView) {
        this.treeView = treeView;
        putValue(NAME, "Show Node Details");
        putValue(SMALL_ICON, DetailDialog.windowIcon);
        putValue(SHORT_DESCRIPTION, "Show node details in a separate window");
        putValue(ACCELERATOR_KEY, SHOW_DETAILS_KEY);
    }

    @Override
    public void actOnPath(TreePath path) {
        treeView.getWindow().showText(getPathText(path), getPathFormat(path), getPathData(path));
    }

    @Override
    protected void actOnPaths(TreePath[] paths) {
        // Exactly one path shows its details; any larger selection shows
        // MULTIPLE_SELECTION_MESSAGE as plain text.
        if (paths.length == 1) {
            actOnPath(paths[0]);
        } else {
            treeView.getWindow().showPlainText(MULTIPLE_SELECTION_MESSAGE);
        }
    }

    @Override
    public boolean isMultiSelect() {
        return true;
    }

    public void showNode(DefaultMutableTreeNode treeNode) {
        // Builds the path from the node's ancestors, so the node need not be selected.
        actOnPath(new TreePath(treeNode.getPath()));
    }

    public String getNodeText(DefaultMutableTreeNode treeNode) {
        return getPathText(new TreePath(treeNode.getPath()));
    }

    private String getPathText(TreePath path) {
        String s;
        JTree tree = getTree();
        if (tree instanceof TreeTextSource) {
            s = ((TreeTextSource) tree).getText(path);
        } else {
            // Without a TreeTextSource, the text is the node's own toString.
            s = path.getLastPathComponent().toString();
        }
        return s;
    }

    public TreeTextSource.Format2 getNodeFormat(DefaultMutableTreeNode treeNode) {
        return getPathFormat(new TreePath(treeNode.getPath()));
    }

    public DetailProvider getNodeData(DefaultMutableTreeNode treeNode) {
        return treeView.getNodeDetails(treeNode);
    }

    private TreeTextSource.Format2 getPathFormat(TreePath path) {
        JTree tree = getTree();
        if (tree instanceof TreeTextSource) {
            return ((TreeTextSource) tree).getFormat(path);
        }

        // Trees that don't implement TreeTextSource always get PLAIN.
        return TreeTextSource.Format2.PLAIN;
    }

    private DetailProvider getPathData(TreePath path) {
        // The path's last component must be a DefaultMutableTreeNode for this cast.
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) path.getLastPathComponent();
        return getNodeData(treeNode);
    }    
}
