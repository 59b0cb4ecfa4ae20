/*
 * Text column that shows the model's label for a row's key, or the key converted by
 * StyledLabelUtil.toDisplayText when no label exists. It is typed STRING, allows truncation, and
 * prefers a width of 300.
 */
package com.zendeno.frontend.profile.table.column;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.frontend.display.base.table.ColumnType;
import com.zendeno.frontend.profile.views.common.table.ProfileRow;
import com.zendeno.frontend.profile.views.common.table.ProfileTableModel;

public class LabelColumn extends ProfileColumn {
  public LabelColumn(String name, ProfileTableModel parentTable) {
    super(name, parentTable);
  }

  /**
   * A null label means there is no entry for this key; a non-null label, including an empty one,
   * is returned as is.
   */
  @Override
  public Object computeValue(ProfileRow row) {
    String key = row.getKey();
    String label = getParentTable().getLabel(key);
    if (label != null) {
      return label;
    } else {
      return StyledLabelUtil.toDisplayText(key);
    }
  }

  @Override
  protected ColumnType getColumnType() {
    return ColumnType.STRING;
  }

  @Override
  protected int getPreferredWidth() {
    return 300;
  }

  @Override
  protected int getMinWidth() {
    return -1;
  }

  @Override
  protected boolean isTruncatable() {
    return true;
  }
}
