/*
 * Common parent that fixes the row type of DataColumn to TimedFrame for every column here and
 * passes only the title on.
 */
package com.zendeno.frontend.columns2;

import com.zendeno.core.model.TimedFrame;
import com.zendeno.frontend.table.DataColumn;

/**
 * The base class for columns showing timed frames.
 */
public abstract class BaseColumn extends DataColumn<TimedFrame> {

  /* ----------------------------------------------------------------------- */

  protected BaseColumn(String name) {
    super(name);
  }

  /* ----------------------------------------------------------------------- */
}
