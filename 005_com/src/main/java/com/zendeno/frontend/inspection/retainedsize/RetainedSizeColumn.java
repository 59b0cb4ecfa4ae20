/*
 * Supplies a table column that shows the retained size of each class row, sorts rows by that size
 * and renders it right-aligned. The column passes the whole row context to its renderer. The
 * renderer casts it to ClassData and leaves null rows and group members blank. Otherwise it
 * formats the size with the column set's format settings, and puts a greater-or-equal sign in
 * front when the value is only a lower bound.
 */
package com.zendeno.frontend.inspection.retainedsize;

import com.welneria.framework.gui.TableUtils;
import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.google.common.primitives.Longs;
import com.zendeno.core.model.ClassData;
import com.zendeno.core.model.ClassDataGroup;
import com.zendeno.core.model.Context;
import com.zendeno.frontend.d.display.ValueFormatter;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.view.heapwalker.inspection.classes.ClientOptions;
import com.zendeno.frontend.heapwalker.view.SizeLinksPanel;
import com.zendeno.frontend.table.bar.column.AbstractColumnBase;

import javax.swing.JTable;
import javax.swing.SwingConstants;

public class RetainedSizeColumn extends AbstractColumnBase {

  public RetainedSizeColumn(ClientOptions clientOptions) {
    super(HeapWalkerMessages.getString("retained.size.column"), clientOptions);
    // The tooltip is built as HTML, and its {0} placeholder is filled with
    // SizeLinksPanel.CALCULATE_LINK_TEXT so the description quotes that link's caption.
    setDescription(HeapWalkerMessages.buildHtml("retained.size.column", "Apart from the values for primitive arrays, " +
                                                                        "all retained sizes are lower bounds. " +
                                                                        "The algorithm is much faster than for a precise calculation and good enough in most cases.<p>" +
                                                                        "If you need the exact retained size on a per-class basis, make a new object set with the " +
                                                                        "class of interest and click on the \"{0}\" link in the object set description at the top.</p>")
                                     .format(SizeLinksPanel.CALCULATE_LINK_TEXT));
  }

  @Override
  public Object getValue(Context context) {
    // Returns the row itself rather than a derived value, because the renderer needs the ClassData
    // to read instance count, exactness and retained size together.
    return context;
  }

  @Override
  public ColumnType getType() {
    return ColumnType.CUSTOM;
  }

  @Override
  protected SearchCellRenderer createDefaultRenderer() {
    return new RetainedSizeRenderer();
  }

  @Override
  public int getPreferredWidth() {
    return 140;
  }

  @Override
  public int compare(Context c1, Context c2) {
    // Both contexts must be ClassData or the casts throw ClassCastException. Longs.compare orders
    // by retained size ascending and cannot overflow the way a subtraction of two longs could.
    return Longs.compare(((ClassData)c1).getRetainedSize(), ((ClassData) c2).getRetainedSize());
  }

  /**
   * A non-static inner class, so it can call getColumnSet() on the enclosing column to reach the
   * format settings.
   */
  private class RetainedSizeRenderer extends TableUtils.LabelCellRenderer {

    private RetainedSizeRenderer() {
      super(SwingConstants.RIGHT, false, true);
    }

    @Override
    protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus,
                        int row, int column) {
      ClassData classData = (ClassData)value;
      // Null rows and members of a ClassDataGroup get an empty label instead of a size.
      if (classData == null || classData instanceof ClassDataGroup.Member) {
        super.customizeStyledLabel(table, "", isSelected, hasFocus, row, column);
      }
      else {
        StringBuilder stringBuilder = new StringBuilder();
        // Sizes of multiple instances are lower bounds unless calculated exactly
        if (classData.getInstanceCount() > 1 && !classData.isExact()) {
          // Example: a class with 3 instances whose size is not exact shows "≥ " before the value.
          // A class with 1 instance shows the plain value even when isExact() is false.
          stringBuilder.append("\u2265 ");
        }
        // The size is appended after any prefix, using StatisticsUnit.SIZE and the enclosing
        // column set's format settings.
        ValueFormatter.appendValue(stringBuilder, classData.getRetainedSize(), StatisticsUnit.SIZE, getColumnSet().getFormatSettings());
        super.customizeStyledLabel(table, stringBuilder.toString(), isSelected, hasFocus, row, column);
      }
    }
  }
}
