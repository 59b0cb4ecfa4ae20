package com.zendeno.frontend.filtertree;

import com.welneria.framework.platform.SystemUtil;
import com.welneria.framework.gui.quicksearch.SearchableTree;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Tree for browsing filtered classes and packages.
 */
public class FilterTree extends SearchableTree {

    /**
     * Creates a new filter tree with an empty model.
     */
    public FilterTree() {
        // The empty model is only a placeholder; the owning view later sets the real model.
        super(new DefaultTreeModel(new DefaultMutableTreeNode()));

        // On macOS the quick search is turned off; elsewhere it starts after one typed character.
        if (SystemUtil.isMacOs())
            setEnabled2(false);
        else
            setThreshold(1);

        // The root is an unnamed container, so only its children are shown.
        setRootVisible(false);
        setCellRenderer(new PackageTreeCellRenderer());
    }

}
