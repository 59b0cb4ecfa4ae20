/*
 * Tree node that passes a string value to TreeNodeBase. It gives null rather than an empty list as
 * its children, and release does nothing.
 */
package com.zendeno.frontend.references.nodes;

import com.sylanex.widgets.nodes.ChildProvider;
import com.sylanex.widgets.nodes.SelectedElement;
import com.sylanex.widgets.tree.TreeNodeBase;

import java.util.List;

public class StringValueNode extends TreeNodeBase implements ChildProvider
{
  protected StringValueNode()
  {
  }
  
  public StringValueNode(String value)
  {
    super(value);
  }
  
  public List<SelectedElement> getChildren()
  {
    return null;
  }
  
  public void release()
  {
  }
}
