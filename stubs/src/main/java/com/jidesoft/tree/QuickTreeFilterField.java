// Stand-in for the commercial JIDE class of this name (com.jidesoft.tree), written only with the members this project calls.
package com.jidesoft.tree;

import com.jidesoft.grid.QuickFilterField;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;

/** Filter field for a tree: {@link #getDisplayTreeModel()} shows the nodes whose text matches. */
public class QuickTreeFilterField extends QuickFilterField {
    private final FilterableTreeModel displayModel;
    private JTree tree;

    public QuickTreeFilterField(TreeModel model) {
        super();
        displayModel = new FilterableTreeModel(model);
    }

    public FilterableTreeModel getDisplayTreeModel() {
        return displayModel;
    }

    public TreeModel getTreeModel() {
        return displayModel.getActualModel();
    }

    public JTree getTree() {
        return tree;
    }

    /** The tree that shows the filtered nodes. */
    public void setTree(JTree tree) {
        this.tree = tree;
    }

    public void setHideEmptyParentNode(boolean hide) {
        displayModel.setHideEmptyParentNode(hide);
    }

    public void setMatchesLeafNodeOnly(boolean leafOnly) {
        displayModel.setMatchesLeafNodeOnly(leafOnly);
    }

    @Override
    public void applyFilter(String filterString) {
        if (displayModel == null) {
            return;
        }
        String f = filterString;
        displayModel.setFilter(f == null || f.isEmpty() ? null : node -> matches(node, f));
        if (tree != null && f != null && !f.isEmpty()) {
            for (int i = 0; i < tree.getRowCount(); i++) {
                tree.expandRow(i);
            }
        }
    }
}
