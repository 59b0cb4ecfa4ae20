/*
 * Call entry that doubles as a read-only grid tree table row. Column 0 shows the row itself and
 * column 2 its value, while the setters and update callbacks do nothing. Level and siblings are
 * derived from the parent it is given, and it filters by its own call id.
 */
package com.zendeno.frontend.j.node.row;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.Node;
import com.jidesoft.grid.Row;
import com.zendeno.core.model.CallEntry;
import com.zendeno.frontend.j.node.filter.CallIdFilter;
import com.zendeno.frontend.j.node.filter.Filter;

public class TreeRow extends CallEntry implements Row, Filterable {
  private Expandable parent;

  public boolean isCellEditable(int n) {
    return false;
  }

  public Object getValueAt(int n) {
    // Column 1 is always empty; any index outside 0 to 2 throws with the index as its message.
    switch(n) {
      case 0:
        return this;
      case 1:
        return null;
      case 2:
        return getValue();
      default:
        throw new RuntimeException(String.valueOf(n));
    }
  }

  public void setValueAt(Object object, int n) {
  }

  public int getLevel() {
    // Counts parents up to the root: a row without a parent is level 0, and its child is level 1.
    return getParent() != null ? getParent().getLevel() + 1 : 0;
  }

  public Expandable getParent() {
    return parent;
  }

  public void setParent(Expandable expandable) {
    parent = expandable;
  }

  public Node getNextSibling() {
    if (getParent() == null) return null;
    // Siblings are found through this row's index in its parent. The first row has no previous
    // sibling and the last has no next one.
    int n = getParent().getChildIndex(this);
    if (n + 1 < getParent().getChildrenCount()) {
      return (Node)getParent().getChildAt(n + 1);
    }
    return null;
  }

  public Node getPreviousSibling() {
    if (getParent() == null) return null;
    int n = getParent().getChildIndex(this);
    if (n > 0) {
      return (Node)getParent().getChildAt(n - 1);
    }
    return null;
  }

  public ConverterContext getConverterContextAt(int n) {
    return null;
  }

  public EditorContext getEditorContextAt(int n) {
    return null;
  }

  public Class getCellClassAt(int n) {
    return null;
  }

  public void cellUpdated(int n) {
  }

  public void rowUpdated() {
  }

  public Filter createFilter() {
    return new CallIdFilter(getCallId());
  }

}
