package com.zendeno.core.analysis2;

import com.zendeno.core.backref.path.IntStack;
import com.zendeno.core.analysis.ObjectVisitor;
import com.zendeno.core.collections.api.sets.IntSet;

import java.io.IOException;

/**
 * Marks objects directly referenced by a given object. Puts each object whose
 * adding to the idSet succeeds on a stack of objects to follow.
 */
class ReferenceMarker extends ObjectVisitor
{
  final IntSet idSet;
  final IntStack intStack;

  ReferenceMarker(ReferencedByAnalyzer referencedByAnalyzer, IntSet idSet, IntStack intStack)
  {
    super();

    this.idSet = idSet;
    this.intStack = intStack;
  }

  /**
   * Mark the objects referenced by a given object.
   */
  @Override
  public boolean visit(int targetId, int nonref, boolean datatype)
      throws IOException
  {
    // Only targets with datatype set are marked on this first hop. idSet.add returns false for
    // objects already marked, which prevents pushing duplicates.
    if (datatype && idSet.add(targetId))
    {
      intStack.push(targetId);
    }
    return true;
  }
}
