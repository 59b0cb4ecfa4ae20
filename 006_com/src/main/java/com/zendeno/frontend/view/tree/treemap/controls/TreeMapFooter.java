package com.zendeno.frontend.view.tree.treemap.controls;

import com.welneria.framework.gui.treemap.TreeMapComponent;

/**
 * How the tree map colours its nodes: by depth or by their share of the root.
 */
public class TreeMapFooter extends TreeMapOption {

    public TreeMapFooter(TreeMapSupport owner) {
        super(owner, "Colors", new String[] {"By depth", "By size"}, TreeMapComponent.COLOR_BY_DEPTH);
    }

    @Override
    protected void apply(TreeMapComponent treeMap, int index) {
        treeMap.setColorMode(index == 1 ? TreeMapComponent.COLOR_BY_SIZE : TreeMapComponent.COLOR_BY_DEPTH);
    }
}
