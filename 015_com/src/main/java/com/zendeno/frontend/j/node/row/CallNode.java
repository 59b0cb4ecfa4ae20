/*
 * Tree row for a method whose children are call entries. The children start as a view onto a
 * shared call array and become a private list only when a non-adjacent child is added.
 */
package com.zendeno.frontend.j.node.row;

import com.zendeno.core.model.CallEntry;
import com.zendeno.core.model.MethodInfo;
import com.zendeno.frontend.ui.view.common.Icons;
import com.zendeno.frontend.j.node.filter.Filter;
import com.zendeno.frontend.j.node.filter.MethodFilter;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class CallNode extends BaseNode {

  private MethodInfo method;
  
  private List<CallEntry> children;


  public CallNode(MethodInfo method, CallEntry[] callArray, int startIndex, Long id) {
    super(id);
    this.method = method;
    // The slice starts at startIndex with length one, so the call at that index is the first
    // child.
    children = new ArraySliceList<>(callArray, startIndex, 1);
  }

  public MethodInfo getMethod() {
    return method;
  }

  /**
   * Adds a child call.
   * @param child the new child call
   */
  public void addChild(CallEntry child) {
    if (children instanceof ArraySliceList) {
      ArraySliceList<CallEntry> list = (ArraySliceList<CallEntry>)children;
      // Identity check: a slice holding element 4 grows to elements 4 and 5 only if the child is
      // the very object at index 5.
      if (list.peekNext() == child) {
        list.grow(); // the next array element is the new child, so the slice only has to grow
        return;
      }
      
      // Any other child forces a copy into an ArrayList with eight spare slots, and the slice is
      // not used afterwards.
      children = new ArrayList<>(list.size() + 8);
      children.addAll(list);
    }
    children.add(child);
  }

  public String getName() {
    return method.getDisplayName();
  }

  public Icon getIcon() {
    return Icons.METHOD_ICON;
  }

  public List getChildren() {
    return children;
  }

  public void setChildren(List list) {
    // Children can only be added one at a time through addChild.
    throw new UnsupportedOperationException();
  }

  public Filter createFilter() {
    return new MethodFilter(method);
  }

  public void trimChildren() {
    super.trimChildren();
    // Only a copied ArrayList is trimmed; a slice is left unchanged.
    if (children instanceof ArrayList) {
      ((ArrayList)children).trimToSize();
    }
  }
  
}
