/*
 * Value column showing the model's summary for each row in a narrow cell (preferred 100, minimum
 * 2) whose style hides both the total and the percentage.
 */
package com.zendeno.frontend.profile.table.column;

import com.welneria.framework.gui.components.ButtonPanelBase;
import com.zendeno.frontend.profile.views.common.ContentElement;
import com.zendeno.frontend.profile.views.common.table.CellStyle;
import com.zendeno.frontend.profile.views.common.table.ProfileRow;
import com.zendeno.frontend.profile.views.common.table.ProfileTableModel;

public class SummaryColumn extends ValueColumn {
  public SummaryColumn(String name, ProfileTableModel parentTable) {
    super(name, parentTable);
  }

  @Override
  protected CellStyle createCellStyle() {
    // Starts from the base style and hides the total and percentage parts, so both createCellStyle
    // and getCellRenderer produce the reduced cell.
    CellStyle style = super.createCellStyle();
    style.setTotalVisible(false);
    style.setPercentVisible(false);
    return style;
  }

  @Override
  protected ContentElement resolveValue(ProfileRow row) {
    return getParentTable().getSummary(row);
  }

  @Override
  protected int getPreferredWidth() {
    return 100;
  }

  @Override
  protected int getMinWidth() {
    return 2;
  }

  @Override
  protected ButtonPanelBase getCellRenderer() {
    return createCellStyle();
  }
}
