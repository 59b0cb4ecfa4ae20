package com.zendeno.frontend.view.tree.treemap.controls;

import com.welneria.framework.gui.treemap.TreeMapComponent;

/**
 * Whether the tree map writes the node names into their rectangles.
 */
public class TreeMapController extends TreeMapOption {

    public TreeMapController(TreeMapSupport owner) {
        super(owner, "Labels", new String[] {"Show labels", "Hide labels"}, 0);
    }

    @Override
    protected void apply(TreeMapComponent treeMap, int index) {
        treeMap.setLabelsShown(index == 0);
    }
}
