package com.welneria.framework.gui.tree;

import com.welneria.framework.doc.JavadocPanel;
import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.search.SearchableTreeView;

import javax.swing.Icon;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Abstract check box tree node. Subclasses need only override:
 * 
 * <ul>
 * <li><code>getLabel()</code>
 * </ul>
 */
@SuppressWarnings("serial")
public abstract class CheckTreeNode extends BaseCheckTreeNode {
    private boolean checked;

    public CheckTreeNode(DefaultTreeModel model, boolean checked) {
        super(model, null);
        this.checked = checked;
    }

    protected abstract String getLabel();

    /**
     * Returns the label as the text of this node.
     * 
     * @see com.welneria.framework.gui.tree.BaseCheckTreeNode#getText()
     */
    @Override
    public final String getText() {
        return getLabel();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    /**
     * Returns <code>false</code>; check nodes are never shown in bold.
     * 
     * @return <code>false</code>
     */
    @Override
    public boolean isBold() {
        return false;
    }

    @Override
    public boolean isClearable() {
        return !isEffectivelyChecked();
    }

    private boolean isEffectivelyChecked() {
        // Checked by an ancestor counts only when the controller allows indeterminate display and
        // cascades checks.
        return checked || (allowsIndeterminate() && isCascading() && isCheckedByAncestor());
    }

    /**
     * A container node becomes a leaf when it is checked.
     */
    @Override
    public boolean isLeaf() {
        // A checked container is reported as a leaf, so its children are hidden while it stays
        // checked.
        return isContainer() && isChecked() || super.isLeaf();
    }

    /**
     * Sets whether or not this node should be checked.
     * 
     * @param checked whether or not this node should be checked
     * @param cascade whether the change is applied to the descendants
     */
    @Override
    public void setChecked(boolean checked, boolean cascade) {
        // Without a model nothing changes, not even the stored flag.
        if (getModel() == null)
            return;
        ConfigurableTreeModel model = getModel();
        // The change is measured against the effective state, so checking a node already checked
        // through an ancestor is not a change.
        boolean changed = (isEffectivelyChecked() != checked);
        SearchableTreeView tree = model.getTree();
        // A cascading, indeterminate-capable non-leaf does not store the flag itself; its state
        // comes from its descendants.
        if (isLeaf() || !cascade || !allowsIndeterminate()) {
            this.checked = checked;
        }
        if (changed) {
            // The tree must already be set on the model, otherwise this throws.
            tree.getSearchHandler().refresh();
            if (isContainer() && checked) {
                tree.collapsePath(new TreePath(getPath()));
            }
            if (model.isEditable()) {
                // Cascading, change events and the listener notification happen only on editable
                // models, which this model always is.
                cascadeChecked(checked, cascade);
                fireChanged();
                JavadocPanel changeListener = model.getChangeListener();
                if (changeListener != null) {
                    changeListener.modified();
                }
            }
            updateDisplay();
        }
    }

    private boolean allowsIndeterminate() {
        SearchableTreeView tree = getModel().getTree();
        return tree instanceof CheckTreeController && ((CheckTreeController) tree).isIndeterminateAllowed();
    }

    private boolean isCascading() {
        SearchableTreeView tree = getModel().getTree();
        return tree instanceof CheckTreeController && ((CheckTreeController) tree).isCascadeChecking();
    }

    public ConfigurableTreeModel getModel() {
        return (ConfigurableTreeModel) super.getTreeModel();
    }

    /**
     * Gets the icon shown when this node is collapsed
     */
    @Override
    public Icon getClosedIcon() {
        return Icons.CLOSED_NODE;
    }

    /**
     * Gets the icon shown when this node is expanded
     */
    @Override
    public Icon getOpenIcon() {
        return Icons.OPEN_NODE;
    }

    /**
     * Gets the icon shown when this node is a leaf (same as the closed icon)
     */
    @Override
    public Icon getLeafIcon() {
        return Icons.CLOSED_NODE;
    }

    protected boolean isContainer() {
        return true;
    }

    @Override
    public DefaultTreeModel getTreeModel() {
        return getModel();
    }
}
