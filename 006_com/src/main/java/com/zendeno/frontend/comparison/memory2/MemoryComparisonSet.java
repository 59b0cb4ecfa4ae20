/*
 * Registers the memory comparisons with the comparison wizard under the name "Memory". It hands
 * over one new objects comparison, one allocation hot spot comparison and one allocation tree
 * comparison, each bound to this set.
 */
package com.zendeno.frontend.comparison.memory2;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.f.actions.CreateComparisonAction;
import com.zendeno.frontend.comparison2.ComparisonWizard;

import java.util.ArrayList;
import java.util.List;

public class MemoryComparisonSet extends ComparisonWizard {

  public MemoryComparisonSet( SnapshotComparisonFrame frame,
      CreateComparisonAction createComparisonAction ) {
    super( "Memory", frame, createComparisonAction );
  }

  @Override
  protected List showBusyOverlay() {
    ArrayList list = new ArrayList();
    list.add( new ObjectsComparison( this ) );
    list.add( new AllocationHotSpotComparison( this ) );
    list.add( new AllocationTreeComparison( this ) );
    return list;
  }

  @Override
  protected String getLayeredRoot() {
    return null;
  }
}
