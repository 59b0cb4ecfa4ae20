/*
 * Path resolver used to restore expanded tree paths after the tree model's root is replaced; it
 * returns each old path unchanged.
 */
package com.zendeno.frontend.d.b.g.selection;

import com.welneria.framework.gui.TreePathResolver;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class PassThroughPathFilter implements TreePathResolver {
    final PackageTreePanel owner;
    
    PassThroughPathFilter(PackageTreePanel owner) {
        this.owner = owner;
    }

    @Override
    public TreePath resolve(TreePath oldPath, TreeModel newModel) {
        return oldPath;
    }
}
