/*
 * Common parent for the event table columns; it only passes the header name up.
 */
package com.zendeno.frontend.columns;

import com.zendeno.frontend.history.table.Column;

public abstract class BaseColumn extends Column {

  protected BaseColumn(String columnName) {
    super(columnName);
  }

}
