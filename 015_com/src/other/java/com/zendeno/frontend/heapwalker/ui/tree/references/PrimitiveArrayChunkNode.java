/*
 * A tree node that holds a starting element index and either one array element or a chunk of
 * elements from a primitive array. It exposes both as search attributes.
 */
package com.zendeno.frontend.heapwalker.ui.tree.references;

import com.welneria.framework.gui.tree.BaseTreeNode;
import com.zendeno.frontend.common.ui.tree.Searchable;

import java.util.Map;

public class PrimitiveArrayChunkNode extends BaseTreeNode implements Searchable
{
  /**
   * Also used by the renderer to work out how wide the index column is.
   */
  public static final int ELEMENTS_PER_CHUNK = 16;

  private int index;

  private Object value;

  public PrimitiveArrayChunkNode(int index, Object value)
  {
    this.index = index;
    this.value = value;
  }

  /**
   * Overload resolution sends an Object[] here and turns the chunk number into an element index,
   * so chunk 3 starts at element 48. An array typed only as Object goes to the other constructor
   * unscaled.
   */
  public PrimitiveArrayChunkNode(int index, Object[] data)
  {
    this(index * ELEMENTS_PER_CHUNK, (Object) data);
  }

  public int getIndex()
  {
    return index;
  }

  public Object getValue()
  {
    return value;
  }

  @Override
  public void fillAttributes(Map<String, String> attributes)
  {
    attributes.put("index", String.valueOf(index));
    attributes.put("value", value.toString());
  }

  @Override
  public String getTypeName()
  {
    return "primitiveArrayData";
  }

  @Override
  public boolean isSingleValue()
  {
    return false;
  }
}
