/*
 * Integer column showing each collection's final-reference count, which the numeric base class
 * also adds into the column total.
 */
package com.zendeno.frontend.gc.columns;

import com.zendeno.core.heap2.GarbageCollection;
import com.zendeno.frontend.probes2.ProbeMessages;

public class FinalReferencesColumn extends NumericGcColumn
{

  public FinalReferencesColumn()
  {
    super(ProbeMessages.getString("final.references.column"));
  }

  @Override
  public Long getValue(GarbageCollection gc)
  {
    return gc.getFinalRefs();
  }

}
