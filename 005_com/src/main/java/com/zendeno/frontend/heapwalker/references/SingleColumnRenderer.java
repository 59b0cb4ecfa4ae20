/*
 * Base for renderers with one text cell filled by appendDetail. The base value is 0, and
 * collectIcons adds the icon from getIcon() to what the superclass collected.
 */
package com.zendeno.frontend.heapwalker.references;

import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

public abstract class SingleColumnRenderer extends ReferenceNodeRenderer
{
    public SingleColumnRenderer(ReferenceTreeView2 view)
    {
        super(view, 1);
    }

    protected abstract void appendDetail (ReferenceNode node, StringBuilder builder);

    @Override
    protected void addColumns(ReferenceNode node)
    {
        addTextColumn(0, node, this::appendDetail, false, false);
    }

    @Override
    protected long getValue(ReferenceNode node)
    {
        return 0;
    }

    @Override
    public void collectIcons(DefaultMutableTreeNode node, Set<Object> result)
    {
        super.collectIcons(node, result);
        result.add(getIcon());
    }
}
