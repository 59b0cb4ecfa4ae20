/*
 * Column titled "Type" that turns each frame's type index into a name from the custom open type
 * names of the payload entry given at construction.
 */
package com.zendeno.frontend.columns2;

import com.zendeno.core.model.PayloadEntry;
import com.zendeno.core.model.TimedFrame;
import com.zendeno.frontend.table.ColumnType;

/**
 * Displays the custom open type name of a frame.
 */
public class TypeColumn extends BaseColumn {

  /* ----------------------------------------------------------------------- */

  private PayloadEntry entry;

  /* ----------------------------------------------------------------------- */

  public TypeColumn(PayloadEntry entry) {
    super("Type");
    this.entry = entry;
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public Object getValue(TimedFrame timedFrame) {
    // The name list comes from the single entry shared by all rows; each frame supplies only its
    // index.
    String[] customOpenTypeNames = entry.getCustomOpenTypeNames();
    int index = timedFrame.getTypeIndex();
    // Out-of-range indices show "<unknown>" instead of throwing; with three names, for example,
    // index 3 and index -1 both take the else branch.
    if (index >= 0 && index < customOpenTypeNames.length) {
      return customOpenTypeNames[index];
    }
    else {
      return "<unknown>";
    }
  }

  /* ----------------------------------------------------------------------- */

  @Override
  protected ColumnType getColumnType() {
    return ColumnType.STRING;
  }

  /* ----------------------------------------------------------------------- */

  @Override
  protected int getMinWidth() {
    return 150;
  }

  /* ----------------------------------------------------------------------- */

  @Override
  protected int getLineCount() {
    return 3;
  }

  /* ----------------------------------------------------------------------- */
}
