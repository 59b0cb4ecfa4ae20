/*
 * A one-cell column whose text comes from the subclass hook appendText. It reports no numeric
 * value of its own. When legend icons are collected, it adds its own icon to those the parent
 * collects.
 */
package com.zendeno.frontend.heapwalker.references;

import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

public abstract class AbstractCountColumn extends AbstractReferenceColumn {

    public AbstractCountColumn(ReferenceView treeView) {
        super(treeView, 1);
    }

    protected abstract void appendText(ReferenceNode node, StringBuilder sb);

    @Override
    protected void fillCells(ReferenceNode node) {
        setCellText(0, node, this::appendText, false, false);
    }

    @Override
    protected long getValue(ReferenceNode node) {
        // Every node gets zero, so this column adds no numeric value.
        return 0;
    }
    
    @Override
    public void collectIcons(DefaultMutableTreeNode node, Set<Object> icons) {
        super.collectIcons(node, icons);
        
        icons.add(getIcon());
    }
}
