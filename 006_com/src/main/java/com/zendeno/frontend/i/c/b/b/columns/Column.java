package com.zendeno.frontend.i.c.b.b.columns;

import com.zendeno.frontend.common.widgets.table.TableColumn;

/**
 * Common base for the queued-row table columns; the title passed in becomes the column header.
 */
public abstract class Column extends TableColumn
{
  protected Column(String aString)
  {
    super(aString);
  }
}
