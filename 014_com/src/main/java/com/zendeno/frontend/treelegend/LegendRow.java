/*
 * Adapts a LegendEntry to a read-only grid property. The label becomes the row name, the tooltip
 * its description, the title its value and the section name its category. All rows share one
 * editor context, under which TreeLegendDialog registers its String renderer.
 */
package com.zendeno.frontend.treelegend;

import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.Property;

public class LegendRow extends Property {
  public static final EditorContext EDITOR_CONTEXT = new EditorContext("treeLegend");

  private LegendEntry entry;

  public LegendRow(LegendEntry entry, LegendSection category) {
    super(entry.getLabel(), entry.getTooltip(), String.class, category.getName());
    this.entry = entry;
  }

  /**
   * Builds a row that has only a category name and no entry; LegendTableModel.CategoryRow uses it
   * and overrides the getters that read the entry.
   */
  protected LegendRow(String categoryName) {
    super(categoryName);
  }

  public LegendEntry getEntry() {
    return entry;
  }

  @Override
  public Object getValueAt(int column) {
    // The icon column shows the entry's icon when it has one; in every other case the superclass
    // supplies the cell value.
    if (column == 0 && entry.getIcon() != null) {
      return entry.getIcon();
    }
    return super.getValueAt(column);
  }

  @Override
  public void setValue(Object value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Object getValue() {
    return entry.getTitle();
  }

  @Override
  public boolean isEditable() {
    return false;
  }

  @Override
  public EditorContext getEditorContext() {
    return EDITOR_CONTEXT;
  }

  @Override
  public String getDisplayName() {
    String displayedName = super.getDisplayName();
    if (displayedName == null) {
      displayedName = "";
    }
    return displayedName;
  }

  @Override
  public int compareTo(Property o) {
    if (!isCategoryRow() && !o.isCategoryRow()) {
        // Two entry rows sort by order first: orders 1 and 3 give -2, so the first row comes
        // earlier. On equal orders, or when either row is a category row, the superclass
        // comparison decides.
        int orderCompare = entry.getOrder() - ((LegendRow) o).entry.getOrder();
        if (orderCompare != 0) {
          return orderCompare;
        }
    }
    return super.compareTo(o);
  }
}
