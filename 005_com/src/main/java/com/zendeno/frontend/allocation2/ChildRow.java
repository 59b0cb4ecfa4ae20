/*
 * Row for a single class nested under a package group row; it keeps all cell and bar behavior of
 * ParentRow and only uses the class icon.
 */
package com.zendeno.frontend.allocation2;

import com.zendeno.core.model.ClassData;
import com.zendeno.frontend.calltree.legend.NodeIcons;
import com.zendeno.frontend.table.bar.ClassStatsView;

import javax.swing.Icon;

public class ChildRow extends ParentRow {
  public ChildRow(ClassData child, ClassStatsView tableModel) {
    super(child, tableModel);
  }

  @Override
  protected Icon getDefaultIcon() {
    return NodeIcons.classIcon;
  }
}
