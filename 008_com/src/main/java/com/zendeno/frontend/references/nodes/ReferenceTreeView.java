/*
 * Object-tree model for reference trees. Its root is a WrappedNode built with a null object and
 * this model as owner. getTree returns the superclass view cast to AbstractObjectTreeView.
 */
package com.zendeno.frontend.references.nodes;

import com.zendeno.frontend.objecttree.view.AbstractObjectNode;
import com.zendeno.frontend.objecttree.view.AbstractObjectTreeView;
import com.zendeno.frontend.objecttree.view.ObjectTreeModel;

public class ReferenceTreeView extends ObjectTreeModel
{
  public ReferenceTreeView(AbstractObjectTreeView tree)
  {
    super(tree, false);
  }
  
  protected AbstractObjectNode createRoot()
  {
    return new WrappedNode(null, this);
  }
  
  public AbstractObjectTreeView getTree()
  {
    return (AbstractObjectTreeView) getView();
  }
}
