package com.zendeno.core.analysis2;

import com.zendeno.core.backref.path.IntStack;
import com.zendeno.core.analysis.ObjectVisitor;
import com.zendeno.core.collections.api.sets.IntSet;

import java.io.IOException;

/**
 * This rather generic visitor does not need a custom label or any other
 * additional information. It is simply used for closuring the writer graph so
 * that all direct instances and their (indirect) references are closured.
 */
class ReferenceVisitor extends ObjectVisitor
{
  final IntSet idSet;
  final IntStack intStack;


  ReferenceVisitor(ReferencedByAnalyzer referencedByAnalyzer, IntSet idSet,
                   IntStack intStack)
  {
    super();
    this.idSet = idSet;
    this.intStack = intStack;
  }

  /**
   * push every reference onto the intStack if adding it to the idSet succeeds
   */
  @Override
  public boolean visit(int targetId, int nonref, boolean datatype)
      throws IOException
  {
    // Beyond the first hop every target is followed, whatever its datatype. Marking before pushing
    // ensures that each object is expanded at most once, which keeps cycles from looping.
    if (idSet.add(targetId))
    {
      intStack.push(targetId);
    }

    return true;
  }
}
