package com.zendeno.core.response.tree;

import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.HeapObjectType;

/**
 * Leaf node that also carries the style of its class descriptor.
 */
public class NamedTreeNode extends MethodGroupNode {
  private HeapObjectType style;

  public NamedTreeNode(String methodName, ClassInfo nodeDesc) {
    super(methodName, nodeDesc);
    // Style comes from the class descriptor given first; later descriptors added to this node do
    // not change it.
    this.style = nodeDesc.getArrayKind();
  }

  @Override
  public String getLabel() {
    return (String)getUserObject();
  }

  @Override
  public HeapObjectType getStyle() {
    return style;
  }
}
