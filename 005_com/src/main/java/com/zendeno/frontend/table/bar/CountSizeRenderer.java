package com.zendeno.frontend.table.bar;

import com.welneria.framework.gui.TableUtils;
import com.welneria.framework.classfile.NumberFormatter;

public class CountSizeRenderer extends TableUtils.LabelCellRenderer
{
  /**
   * Marker value compared by identity; models put it into cells that have no value.
   */
  public static final Object NOT_AVAILABLE = new Object();

  public CountSizeRenderer()
  {
    super(4, false, true);
  }

  @Override
  protected Object convertValue(Object value)
  {
    if (value == NOT_AVAILABLE)
    {
      return "n/a";
    }
    // Any Number is shortened to a long first, so fractional parts are dropped before formatting.
    if ((value instanceof Number))
    {
      return NumberFormatter.formatLong(((Number) value).longValue());
    }
    return super.convertValue(value);
  }
}
