package com.welneria.framework.gui.tree;

import javax.swing.plaf.TreeUI;
import javax.swing.plaf.basic.BasicTreeUI;

/**
 * A check tree over a {@link ConfigTreeModel} with a configurable row indent.
 */
public class FlatTree extends BaseTree {
    public FlatTree(ConfigTreeModel model) {
        super(model);
        model.setPanel(this);
        applyRowIndent();
    }

    /**
     * The indent of child rows in pixels.
     */
    public int getRowIndent() {
        return 7;
    }

    @Override
    public void updateUI() {
        super.updateUI();
        applyRowIndent();
    }

    private void applyRowIndent() {
        TreeUI ui = getUI();
        if (ui instanceof BasicTreeUI) {
            ((BasicTreeUI) ui).setLeftChildIndent(getRowIndent());
            ((BasicTreeUI) ui).setRightChildIndent(getRowIndent());
        }
    }
}
