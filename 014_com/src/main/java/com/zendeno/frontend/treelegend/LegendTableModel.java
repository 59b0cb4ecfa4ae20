/*
 * Table model for legend rows that styles every entry row whose value is in the highlighted set.
 * TreeLegendDialog sets the set on each refresh. Grouping rows are created by createCategory as
 * CategoryRow instances, and those never get a style.
 */
package com.zendeno.frontend.treelegend;

import com.welneria.framework.gui.grid.PropertyListModel;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.StyleModel;

import java.awt.Color;
import java.awt.Font;
import java.util.List;
import java.util.Set;

public class LegendTableModel extends PropertyListModel<LegendRow> implements StyleModel {
  private static final CellStyle HIGHLIGHT_STYLE = new CellStyle();
  static {HIGHLIGHT_STYLE.setBackground(new Color(220, 255, 220));HIGHLIGHT_STYLE.setFontStyle(Font.BOLD);}
  private static final CellStyle CATEGORY_STYLE = new CellStyle();
  static {CATEGORY_STYLE.setBackground(new Color(220, 255, 220));}

  /**
   * Values to mark; null means nothing is marked. Matching uses the set's own contains on
   * LegendEntry.getValue.
   */
  private Set<Object> highlighted;

  public LegendTableModel(List<LegendRow> rows) {
    super(rows);
  }

  public void setHighlighted(Set<Object> highlighted) {
    this.highlighted = highlighted;
  }

  public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
    LegendRow prop = (LegendRow) getPropertyAt(rowIndex);
    if (prop.isCategoryRow()) {
      return null;
    }
    Object value = prop.getEntry().getValue();
    if (highlighted != null && highlighted.contains(value)) {
      // The icon column gets only the background, while the other columns get the same background
      // in bold.
      return columnIndex == 0 ? CATEGORY_STYLE : HIGHLIGHT_STYLE;
    } else {
      return null;
    }
  }

  public boolean isCellStyleOn() {
    return true;
  }

  protected Property createCategory(String name) {
    return new CategoryRow(name);
  }

  /**
   * Category row with no LegendEntry behind it, so its cells, its value and its text all show the
   * category name.
   */
  public class CategoryRow extends LegendRow {

    public CategoryRow(String category) {
      super(category);
      setCategoryRow(true);
    }

    @Override
    public Object getValueAt(int column) {
      return getDisplayName();
    }

    @Override
    public Object getValue() {
      return getDisplayName();
    }

    @Override
    public String toString() {
      return getDisplayName();
    }
  }
}
