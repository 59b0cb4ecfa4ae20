package com.zendeno.frontend.view.tree.treemap.controls;

import com.welneria.framework.gui.treemap.TreeMapComponent;

/**
 * The width of the borders between the nodes of the tree map.
 */
public class TreeMapLegend extends TreeMapOption {
    private static final int[] WIDTHS = {0, 1, 3};

    public TreeMapLegend(TreeMapSupport owner) {
        super(owner, "Borders", new String[] {"No borders", "Thin borders", "Thick borders"}, 1);
    }

    @Override
    protected void apply(TreeMapComponent treeMap, int index) {
        treeMap.setBorderWidth(WIDTHS[index]);
    }
}
