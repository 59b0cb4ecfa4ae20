/*
 * Builds a two-level tree under an unlabelled root. First comes one CategoryNode per
 * InspectionCategory, in declaration order, then one InspectionNode per InspectionType under its
 * category's node.
 */
package com.zendeno.frontend.inspection;

import com.zendeno.frontend.heapwalker2.RefreshHandler;

import java.util.EnumMap;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class InspectionTreeModel
  extends DefaultTreeModel
{
  private EnumMap nodesByCategory;
  
  public InspectionTreeModel(RefreshHandler refreshHandler)
  {
    super(new DefaultMutableTreeNode());
    DefaultMutableTreeNode root = getRootNode();
    // The EnumMap lets each type find its category node; every category is added first, so the
    // lookup in the second loop always finds a node.
    nodesByCategory = new EnumMap<>(InspectionCategory.class);
    for (InspectionCategory category : InspectionCategory.values())
    {
      CategoryNode newNode = new CategoryNode(category);
      nodesByCategory.put(category, newNode);
      root.add(newNode);
    }
    // Each new InspectionNode creates its type's parameter panel by reflection, so building the
    // model creates every panel.
    for (InspectionType type : InspectionType.values()) {
      ((CategoryNode)nodesByCategory.get(type.getCategory())).add(new InspectionNode(type, refreshHandler));
    }
  }
  
  private DefaultMutableTreeNode getRootNode()
  {
    return (DefaultMutableTreeNode)getRoot();
  }
}
