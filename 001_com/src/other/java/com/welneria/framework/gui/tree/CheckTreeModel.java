/*
 * Tree model that also holds the check tree and the document to mark modified when check states
 * change.
 */
package com.welneria.framework.gui.tree;

import com.welneria.framework.gui.treeview.BaseTree;
import com.welneria.framework.model.Modifiable;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class CheckTreeModel extends DefaultTreeModel
{
    private BaseTree tree;
    private Modifiable document;
    
    public CheckTreeModel(TreeNode root, Modifiable document)
    {
        super(root);
        this.document = document;
    }
    
    public BaseTree getTree()
    {
        return tree;
    }
    
    /**
     * Must be called before nodes are toggled, because CheckableTreeNode reads the tree from here.
     */
    public void setTree(BaseTree tree)
    {
        this.tree = tree;
    }
    
    public Modifiable getDocument()
    {
        return document;
    }
    
    public boolean isEditable()
    {
        return true;
    }
}
