/*
 * Builds the inspection tree: an unlabeled root holding one CategoryNode per InspectionCategory,
 * and under each category an InspectionNode for every InspectionType in it, both in enum
 * declaration order.
 */
package com.zendeno.frontend.inspection;

import com.zendeno.frontend.heap.walker.views.HeapContext;

import java.util.EnumMap;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class InspectionTreeModel extends DefaultTreeModel
{
    private EnumMap<InspectionCategory, CategoryNode> categoryNodes;

    public InspectionTreeModel(HeapContext context)
    {
        super(new DefaultMutableTreeNode());
        DefaultMutableTreeNode node = getRootNode();
        categoryNodes = new EnumMap<InspectionCategory, CategoryNode>(InspectionCategory.class);
        // All category nodes exist before any type is placed, so the lookup in the second loop
        // always finds a node.
        for (InspectionCategory category : InspectionCategory.values())
        {
            CategoryNode categoryNode = new CategoryNode(category);
            categoryNodes.put(category, categoryNode);
            node.add(categoryNode);
        }
        for (InspectionType type : InspectionType.values())
        {
            // Each InspectionNode creates its inspection here, so building the model creates one
            // inspection per type; for example, CUSTOM_FILTER and CUSTOM_GROUPING go under the
            // CUSTOM node.
            categoryNodes.get(type.getCategory()).add(new InspectionNode(type, context));
        }
    }

    private DefaultMutableTreeNode getRootNode()
    {
        return (DefaultMutableTreeNode)getRoot();
    }
}
