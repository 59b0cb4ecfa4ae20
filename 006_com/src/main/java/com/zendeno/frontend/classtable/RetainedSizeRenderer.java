/*
 * Renders the retained size cell of a class table row as text formatted in the unit chosen in the
 * heap walker classes view, and leaves group rows blank.
 */
package com.zendeno.frontend.classtable;

import com.welneria.framework.gui.StyledCellRenderer;
import com.zendeno.core.model.HeapItemSummary;
import com.zendeno.core.model.HeapItemGroup;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.export.ValueFormatter;
import com.zendeno.frontend.d.b.panels.CallTree;

import javax.swing.JTable;

class RetainedSizeRenderer
  extends StyledCellRenderer
{
  final RetainedSizeTableModel owner;
  
  RetainedSizeRenderer(RetainedSizeTableModel owner)
  {
    super(4, false, true);
    this.owner = owner;
  }
  
  @Override
  protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
  {
    // The cast relies on the model returning the whole row object, not a number, for this column.
    HeapItemSummary summary = (HeapItemSummary)value;
    if (!(summary instanceof HeapItemGroup))
    {
      StringBuilder sb = new StringBuilder();
      // A non-array row with more than one instance gets a leading ≥ ("at least"); a single
      // instance or an array shows the plain size.
      if ((summary.getInstanceCount() > 1L) && (!summary.isArray())) {
        sb.append("\u2265 ");
      }
      ValueFormatter.appendValue(sb, summary.getRetainedSize(), CallTree.SIZE, ((FrontendFrame) owner.getController().getSession()).getSession2().getHeapWalkerClassesView().getUnit());
      super.customizeStyledLabel(table, sb.toString(), isSelected, hasFocus, row, column);
    }
    else
    {
      // Group rows still pass through the base renderer, with the same selection and focus flags,
      // but with empty text.
      super.customizeStyledLabel(table, "", isSelected, hasFocus, row, column);
    }
  }
}
