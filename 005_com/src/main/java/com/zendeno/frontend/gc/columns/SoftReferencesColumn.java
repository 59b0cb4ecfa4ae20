/*
 * Integer column showing each collection's soft-reference count, summed into the column total by
 * the numeric base class.
 */
package com.zendeno.frontend.gc.columns;

import com.zendeno.core.heap2.GarbageCollection;
import com.zendeno.frontend.probes2.ProbeMessages;

public class SoftReferencesColumn extends NumericGcColumn
{

  public SoftReferencesColumn()
  {
    super(ProbeMessages.getString("soft.references.column"));
  }

  @Override
  public Long getValue(GarbageCollection gc)
  {
    return gc.getSoftRefs();
  }

}
