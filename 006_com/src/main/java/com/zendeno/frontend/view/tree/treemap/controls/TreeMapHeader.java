package com.zendeno.frontend.view.tree.treemap.controls;

import com.welneria.framework.gui.treemap.TreeMapComponent;

/**
 * The number of levels the tree map shows below its root.
 */
public class TreeMapHeader extends TreeMapOption {
    private static final int[] LEVELS = {1, 2, 3, 5, 10, Integer.MAX_VALUE};

    public TreeMapHeader(TreeMapSupport owner) {
        super(owner, "Levels", new String[] {"1 level", "2 levels", "3 levels", "5 levels", "10 levels", "All levels"}, LEVELS.length - 1);
    }

    @Override
    protected void apply(TreeMapComponent treeMap, int index) {
        treeMap.setLevels(LEVELS[index]);
    }
}
