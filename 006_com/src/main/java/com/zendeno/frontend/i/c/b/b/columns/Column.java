/*
 * Local abstract base for these table columns; forwards the header title to the history table
 * Column.
 */
package com.zendeno.frontend.i.c.b.b.columns;

public abstract class Column extends com.zendeno.frontend.history.table.Column
{
  protected Column(String aString)
  {
    super(aString);
  }
}
