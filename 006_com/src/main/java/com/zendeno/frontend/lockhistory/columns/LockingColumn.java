/*
 * Abstract base for the locking history columns; it only passes the column name on.
 */
package com.zendeno.frontend.lockhistory.columns;

import com.zendeno.frontend.history.table.Column;

public abstract class LockingColumn extends Column
{
  protected LockingColumn(String name)
  {
    super(name);
  }
}
