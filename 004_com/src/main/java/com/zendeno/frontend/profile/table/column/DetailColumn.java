/*
 * Value column whose cells come from the model's getDetail for each row, with a preferred width of
 * 400 and a minimum width of -1.
 */
package com.zendeno.frontend.profile.table.column;

import com.zendeno.frontend.profile.views.common.ContentElement;
import com.zendeno.frontend.profile.views.common.table.ProfileRow;
import com.zendeno.frontend.profile.views.common.table.ProfileTableModel;

public class DetailColumn extends ValueColumn {
  public DetailColumn(String name, ProfileTableModel parentTable) {
    super(name, parentTable);
  }

  @Override
  protected ContentElement resolveValue(ProfileRow row) {
    return getParentTable().getDetail(row);
  }

  @Override
  protected int getPreferredWidth() {
    return 400;
  }

  @Override
  protected int getMinWidth() {
    return -1;
  }
}
