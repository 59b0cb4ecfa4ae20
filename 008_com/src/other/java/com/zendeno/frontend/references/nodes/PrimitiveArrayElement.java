/*
 * Leaf tree node that holds one array element's index and value. It exports them as a childless
 * "primitiveArrayData" XML element with index and value attributes.
 */
package com.zendeno.frontend.references.nodes;

import com.sylanex.widgets.tree.TreeNodeBase;
import com.zendeno.frontend.E.A.treeview.XmlNode;

import java.util.Map;

public class PrimitiveArrayElement extends TreeNodeBase implements XmlNode
{
  public PrimitiveArrayElement(int index, Object value)
  {
    this.index = index;
    this.value = value;
  }
  
  public int getIndex()
  {
    return index;
  }
  
  public Object getValue()
  {
    return value;
  }
  
  public void putAttributes(Map<String, String> map)
  {
    map.put("index", String.valueOf(index));
    // The value must be non-null here, because toString is called on it.
    map.put("value", value.toString());
  }
  
  public String getTagName()
  {
    return "primitiveArrayData";
  }
  
  public boolean hasChildElements()
  {
    return false;
  }
  
  private int index;
  private Object value;
}
