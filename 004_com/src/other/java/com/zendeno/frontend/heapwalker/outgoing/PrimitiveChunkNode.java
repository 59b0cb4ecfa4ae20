/*
 * A tree node for primitive array data. It holds either one element or a chunk of up to 16
 * elements, together with the element index shown for it. It exports its index and value as
 * properties and does not export its children.
 */
package com.zendeno.frontend.heapwalker.outgoing;

import java.util.Map;

import com.welneria.framework.gui.tree.SimpleTreeNode;
import com.zendeno.frontend.tree.legend.PropertyHolder;

public class PrimitiveChunkNode extends SimpleTreeNode implements PropertyHolder {

  /**
   * The same size is used for grouping elements into chunks and for turning chunk numbers into
   * element indexes.
   */
  public static final int ELEMENTS_PER_CHUNK = 16;

  private int index;
  private Object value;

  public PrimitiveChunkNode(int chunkIndex, Object result) {
    index = chunkIndex;
    value = result;
  }

  /**
   * Converts a chunk number into its first element index, so chunk 2 becomes 32. Overload
   * resolution picks this constructor for Object[] arguments.
   */
  public PrimitiveChunkNode(int chunkIndex, Object[] result) {
    this(chunkIndex * ELEMENTS_PER_CHUNK, (Object) result);
  }

  public int getIndex() {
    return index;
  }

  public Object getValue() {
    return value;
  }

  @Override
  public void putProperties(Map<String, String> properties) {
    properties.put("index", String.valueOf(index));
    properties.put("value", value.toString());
  }

  @Override
  public String getTypeName() {
    return "primitiveArrayData";
  }

  @Override
  public boolean exportsChildren() {
    return false;
  }
}
