/*
 * Tree node that wraps one InspectionCategory and uses that category's label as its text, so the
 * inspection tree can group inspection nodes beneath it.
 */
package com.zendeno.frontend.inspection;

import javax.swing.tree.DefaultMutableTreeNode;

public class CategoryNode extends DefaultMutableTreeNode
{
    private InspectionCategory category;

    public CategoryNode(InspectionCategory category)
    {
        this.category = category;
    }

    public InspectionCategory getCategory()
    {
        return category;
    }

    @Override
    public String toString()
    {
        return category.toString();
    }
}
