/*
 * Base for columns whose cells show a ContentElement drawn through a shared CellStyle. Subclasses
 * resolve the element for a row; computeValue and getDisplayValue write it and its kind into the
 * style and return it unchanged. Rows are compared by amount or by percentage, chosen by the
 * style's sort mode.
 */
package com.zendeno.frontend.profile.table.column;

import com.welneria.framework.gui.components.ButtonPanelBase;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Longs;
import com.zendeno.backend.model.view.SortMode;
import com.zendeno.frontend.display.base.table.ColumnBase;
import com.zendeno.frontend.display.base.table.ColumnType;
import com.zendeno.frontend.display.base.value.ValueKind;
import com.zendeno.frontend.profile.views.common.ContentElement;
import com.zendeno.frontend.profile.views.common.table.CellStyle;
import com.zendeno.frontend.profile.views.common.table.ProfileRow;
import com.zendeno.frontend.profile.views.common.table.ProfileTableModel;

abstract public class ValueColumn extends ProfileColumn {
  /**
   * Set through setValue and drawn by getDisplayValue, separately from the per-row values in
   * computeValue.
   */
  private ContentElement currentValue;

  protected ValueColumn(String name, ProfileTableModel parentTable) {
    super(name, parentTable);
  }

  @Override
  public Object computeValue(ProfileRow row) {
    CellStyle style = getCellStyle();
    ContentElement value = resolveValue(row);
    // Passes null for highlighted, while getDisplayValue passes false.
    return applyCellStyle(value, style, style.getValueKind(), null);
  }

  abstract protected ContentElement resolveValue(ProfileRow row);

  public void setValue(ContentElement value) {
    currentValue = value;
  }

  @Override
  public Object getDisplayValue() {
    CellStyle style = getCellStyle();
    return applyCellStyle(currentValue, style, style.getValueKind(), false);
  }

  @Override
  public ColumnBase.DisplayMode getDisplayMode() {
    return ColumnBase.DisplayMode.DISPLAY;
  }

  @Override
  protected ColumnType getColumnType() {
    return ColumnType.CUSTOM;
  }

  protected CellStyle createCellStyle() {
    return new CellStyle(getParentTable(), null);
  }

  public CellStyle getCellStyle() {
    return (CellStyle)getStyle();
  }

  /**
   * Mutates the shared style, so it reflects whichever value was applied last; the returned value
   * is the input unchanged.
   */
  protected Object applyCellStyle(ContentElement value, CellStyle style, ValueKind valueKind,
                                  Boolean highlighted) {
    style.setValueKind(valueKind);
    style.setValue(value);
    style.setHighlighted(highlighted);
    return value;
  }

  @Override
  public int compareRows(ProfileRow row1, ProfileRow row2) {
    // VALUES orders by amount and PERCENTAGES by percentage; for example, amounts 5 and 9 compare
    // negative, so the first row sorts first. Floats.compare places NaN above every other value.
    // Any other mode throws AssertionError.
    SortMode sortMode = getCellStyle().getSortMode();
    ContentElement value1 = resolveValue(row1);
    ContentElement value2 = resolveValue(row2);

    switch (sortMode) {
    case VALUES:
      return Longs.compare(value1.getAmount(), value2.getAmount());
    case PERCENTAGES:
      return Floats.compare(value1.getPercentage(), value2.getPercentage());
    default:
      throw new AssertionError(sortMode);
    }
  }

  @Override
  protected ButtonPanelBase getCellRenderer() {
    return createCellStyle();
  }
}
