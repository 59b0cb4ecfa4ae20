/*
 * Tree node for an inspection category, labelled through toString with the category's display
 * text.
 */
package com.zendeno.frontend.inspection;

import javax.swing.tree.DefaultMutableTreeNode;

public class CategoryNode
  extends DefaultMutableTreeNode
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
