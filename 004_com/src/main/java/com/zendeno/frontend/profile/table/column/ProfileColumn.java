/*
 * Base for profile table columns that keeps the owning ProfileTableModel and turns sorting off
 * unless a subclass overrides isSortable.
 */
package com.zendeno.frontend.profile.table.column;

import com.zendeno.frontend.display.base.table.ColumnBase;
import com.zendeno.frontend.profile.views.common.table.ProfileRow;
import com.zendeno.frontend.profile.views.common.table.ProfileTableModel;

abstract public class ProfileColumn extends ColumnBase<ProfileRow> {
  private ProfileTableModel parentTable;

  protected ProfileColumn(String name, ProfileTableModel parentTable) {
    super(name);
    this.parentTable = parentTable;
    // setup runs after parentTable is assigned but before subclass fields are initialized.
    setup();
  }

  @Override
  protected boolean isSortable() {
    return false;
  }

  protected ProfileTableModel getParentTable() {
    return parentTable;
  }
}
