package com.zendeno.frontend.view.tree.treemap.controls;

import com.welneria.framework.gui.treemap.TreeMapComponent;

/**
 * Something that shows a tree map: the option controls act on the tree map it returns.
 */
public interface TreeMapSupport {
    TreeMapComponent getTreeMap();
}
