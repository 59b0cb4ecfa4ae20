package com.welneria.framework.gui.tree;

import com.welneria.framework.platform.HelpPanel;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * A checkable tree node that is its own item: it keeps the checked flag, shows its title and
 * tells the model's listener when the user checks or unchecks it.
 */
public abstract class BaseTreeItem extends TreeItemNode {
    private boolean checked;

    public BaseTreeItem(DefaultTreeModel model, boolean checked) {
        super(model, null);
        this.checked = checked;
    }

    protected abstract String getTitle();

    public Object getValue() {
        return getTitle();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked, boolean includeChildren) {
        boolean changed = this.checked != checked;
        this.checked = checked;
        super.setChecked(checked, includeChildren);
        if (changed && getModel() instanceof ConfigTreeModel) {
            ConfigTreeModel model = (ConfigTreeModel) getModel();
            // A checked package covers its children, so it is collapsed.
            JTree tree = model.getPanel();
            if (tree != null && checked && !isLeaf()) {
                tree.collapsePath(new TreePath(getPath()));
            }
            HelpPanel listener = model.getChangeListener();
            if (listener != null) {
                listener.onSelectionChanged();
            }
        }
    }

    @Override
    public String getText() {
        return getTitle();
    }

    @Override
    public boolean isBold() {
        return false;
    }

    @Override
    public Object getDisplayValue() {
        return getValue();
    }

    @Override
    public Icon getNormalIcon() {
        return getLeafIcon();
    }

    @Override
    public Icon getOpenIcon() {
        return null;
    }

    @Override
    public Icon getClosedIcon() {
        return null;
    }

    public Icon getLeafIcon() {
        return null;
    }
}
