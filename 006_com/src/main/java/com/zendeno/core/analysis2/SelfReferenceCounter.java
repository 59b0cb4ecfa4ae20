package com.zendeno.core.analysis2;

import com.zendeno.core.analysis.ObjectVisitor;

import java.io.IOException;

/**
 * Subroutine of ReferenceAnalyzer. Counts the number of self references for
 * an object.
 */
class SelfReferenceCounter extends ObjectVisitor
{
  /**
   * Compared against every outgoing target, so a field pointing to its own object counts once per
   * such field.
   */
  final int objectIndex;
  /**
   * A one-element array shared with the caller, so the count survives after the visit ends. The
   * caller resets it per object.
   */
  final int[] currentCount;

  SelfReferenceCounter(ReferenceAnalyzer this$0, int objectIndex,
                       int[] currentCount)
  {
    this.objectIndex = objectIndex;
    this.currentCount = currentCount;
  }


  @Override
  public boolean visit(int targetId, int nonref, boolean datatype)
      throws IOException
  {
    if (targetId == objectIndex)
    {
      // a self reference is found
      currentCount[0] += 1;
    }

    return true;
  }
}
