/*
 * Tree node with a checkbox whose state reshapes the tree. Checking an expandable node turns it
 * into a leaf and disables its children, and in a hierarchical CheckboxTree a node also counts as
 * checked when isParentChecked reports true. setChecked pushes changes to children and parents,
 * marks the model's document modified and refreshes the tree. The model must be a CheckTreeModel
 * with its tree set.
 */
package com.welneria.framework.gui.tree;

import com.welneria.framework.gui.treeview.BaseTree;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.model.Modifiable;

import javax.swing.Icon;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public abstract class CheckableTreeNode extends ModelTreeNode {
    private boolean checked;
    
    public CheckableTreeNode(DefaultTreeModel model, boolean checked) {
        super(model, null);
        this.checked = checked;
    }
    
    protected abstract String getLabelText();
    
    @Override
    public final String getText()
    {
        return getLabelText();
    }
    
    @Override
    public boolean isChecked() {
        return checked;
    }
    
    @Override
    public boolean isExpandable()
    {
        return false;
    }
    
    /**
     * In a hierarchical CheckboxTree the parent's state can make this node checked even when its
     * own flag is false.
     */
    private boolean isEffectivelyChecked() {
        return checked || (canToggle() && isParentChecked());
    }
    
    @Override
    public boolean areChildrenEnabled() {
        return !isEffectivelyChecked();
    }
    
    @Override
    public boolean isLeaf()
    {
        // A checked expandable node reports itself as a leaf, which hides its children.
        return (canExpand() && isChecked()) || super.isLeaf();
    }
    
    @Override
    public void setChecked(boolean checked, boolean propagate) {
        if (getTreeModel() == null)
        {
            return;
        }
        CheckTreeModel checkTreeModel = getTreeModel();
        // Comparing with the effective state means that checking a node already checked through
        // its parent changes nothing.
        boolean notify = isEffectivelyChecked() != checked;
        BaseTree tree = checkTreeModel.getTree();
        // Inner nodes of a hierarchical check tree derive their state from their children
        if (isLeaf() || !canToggle())
        {
            this.checked = checked;
        }
        if (notify) {
            tree.getTreeSupport().prepareChange();
            // The node is collapsed first because it is about to report itself as a leaf.
            if (canExpand() && checked)
            {
                tree.collapsePath(new TreePath(getPath()));
            }
            if (checkTreeModel.isEditable())
            {
                // Child and parent updates and the document notice run only when the model is
                // editable.
                setChildrenChecked(checked, propagate);
                updateParents();
                Modifiable document = checkTreeModel.getDocument();
                if (document != null)
                {
                    document.modified();
                }
            }
            refreshTree();
        }
    }
    
    /**
     * Only a CheckboxTree in hierarchical mode allows inherited state, and every other tree type
     * gives false.
     */
    private boolean canToggle() {
        BaseTree tree = getTreeModel().getTree();
        if (tree instanceof CheckboxTree)
        {
            return ((CheckboxTree)tree).isHierarchical();
        }
        return false;
    }
    
    public CheckTreeModel getTreeModel()
    {
        return (CheckTreeModel)super.getModel();
    }
    
    @Override
    public Icon getSelectedIcon()
    {
        return IconLoader.NODE_SELECTED_ICON;
    }
    
    @Override
    public Icon getIcon()
    {
        return IconLoader.NODE_ICON;
    }
    
    @Override
    public Icon getDisabledIcon()
    {
        return IconLoader.NODE_SELECTED_ICON;
    }
    
    protected boolean canExpand()
    {
        return true;
    }
    
    @Override
    public DefaultTreeModel getModel() {
        return getTreeModel();
    }
}
