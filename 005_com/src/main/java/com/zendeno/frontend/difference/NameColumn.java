/*
 * Name column for class rows. The display name is resolved through the frontend's class
 * description lookup and escaped for styled-label markup.
 */
package com.zendeno.frontend.difference;

import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.core.snapshot.ClassDescLookup;
import com.zendeno.core.model.ClassData;
import com.zendeno.core.model.ClassGroup;
import com.zendeno.core.model.Context;
import com.zendeno.frontend.table.bar.ClassStatsView;
import com.zendeno.frontend.table.bar.column.AbstractStyledColumn;

public class NameColumn extends AbstractStyledColumn {
  public NameColumn(ClassStatsView column) {
    super(Messages.getString("name.column"), column);
  }

  @Override
  public Object getValue(Context rowObject) {
    ClassData item = (ClassData) rowObject;
    String name = StyledLabelUtil.escape(item.getDisplayName((ClassDescLookup) getMainFrame().getClassDescLookup()));
    // A ClassGroup gets a styled suffix with its class count in the color 128,128,128. A group of
    // 3 classes named Foo becomes "Foo {[3 classes]:f:(128,128,128)}". Escaping the name first
    // keeps that suffix as the only markup in the text.
    if (item instanceof ClassGroup && name != null) {
      ClassGroup group = (ClassGroup) item;
      StringBuilder sb = new StringBuilder(name);
      sb.append(" {[");
      sb.append(group.getClasses().size());
      sb.append(" classes]:f:(128,128,128)}");
      name = sb.toString();
    }
    return name;
  }
}
