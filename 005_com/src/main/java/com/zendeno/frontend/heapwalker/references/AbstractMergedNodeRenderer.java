/*
 * Lays out a merged reference tree node as five cells in a fixed order: a text cell, an icon cell,
 * a second text cell, a second icon cell and a trailing description cell. Subclasses fill each
 * cell through the five abstract hooks. Each icon cell owns one CompositeIcon that is attached to
 * its column label once and then handed to addIconColumn for every node. Because of that,
 * collectIcons sees the icons of the node rendered last.
 */
package com.zendeno.frontend.heapwalker.references;

import com.welneria.framework.gui.CompositeIcon;
import com.zendeno.frontend.references.view.RootLegendHelper;

import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class AbstractMergedNodeRenderer extends ReferenceNodeRenderer
{
    private static final int COLUMN_COUNT = 5;
    private static final int COLUMN_LABEL = 0;
    private static final int COLUMN_FIRST_ICON = 1;
    private static final int COLUMN_REFERENCE = 2;
    protected static final int COLUMN_SECOND_ICON = 3;
    private static final int COLUMN_DESCRIPTION = 4;

    /**
     * Attached to the first icon column in the constructor; the same instance is reused for every
     * rendered node.
     */
    private CompositeIcon firstIcons = new CompositeIcon();

    private CompositeIcon secondIcons = new CompositeIcon();

    public AbstractMergedNodeRenderer(ReferenceTreeView2 view)
    {
        super(view, COLUMN_COUNT);
        getColumnLabel(COLUMN_FIRST_ICON).setIcon(firstIcons);
        getColumnLabel(COLUMN_SECOND_ICON).setIcon(secondIcons);
    }

    protected abstract void appendDetail(ReferenceNode node, StringBuilder builder);

    protected abstract void addDetailIcons(ReferenceNode node, List<Icon> result);

    protected abstract void appendCount(ReferenceNode node, StringBuilder builder);

    protected abstract void addCountIcons(ReferenceNode node, List<Icon> result);

    protected abstract void appendTrailingText(ReferenceNode node, StringBuilder builder);

    @Override
    protected void addColumns(ReferenceNode node)
    {
        // The hooks run in column order, so each node's cells are rebuilt from left to right.
        addTextColumn(COLUMN_LABEL, node, this::appendDetail, false, true);
        addIconColumn(firstIcons, node, this::addDetailIcons);
        addTextColumn(COLUMN_REFERENCE, node, this::appendCount, true, true);
        addIconColumn(secondIcons, node, this::addCountIcons);
        addTextColumn(COLUMN_DESCRIPTION, node, this::appendTrailingText, true, false);
    }

    @Override
    public void collectIcons(DefaultMutableTreeNode node, Set<Object> result)
    {
        super.collectIcons(node, result);
        result.addAll(firstIcons.getIcons());
        result.addAll(secondIcons.getIcons());
        // Root terms are looked up in the description label's current text, which holds what the
        // last addColumns call wrote, so this reflects the node rendered last.
        if (node instanceof ReferenceNode &&
                ((ReferenceNode)node).getType().isRoot()) {
            RootLegendHelper.collectRootTerms(getColumnLabel(COLUMN_DESCRIPTION).getText(), result);
        }
    }

}
