/*
 * Registers the CPU comparisons with the comparison wizard under the name "CPU". It hands over one
 * new hot spot comparison and one new call tree comparison, each bound to this set.
 */
package com.zendeno.frontend.comparison.cpu;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.f.actions.CreateComparisonAction;
import com.zendeno.frontend.comparison2.ComparisonWizard;

import java.util.ArrayList;
import java.util.List;

public class CpuComparisonSet extends ComparisonWizard {

  public CpuComparisonSet( SnapshotComparisonFrame frame,
      CreateComparisonAction createComparisonAction ) {
    super( "CPU", frame, createComparisonAction );
  }

  @Override
  protected List showBusyOverlay() {
    // The comparisons are handed to the wizard in the order they are added here.
    ArrayList list = new ArrayList();
    list.add( new HotSpotComparison( this ) );
    list.add( new CallTreeComparison( this ) );
    return list;
  }

  @Override
  protected String getLayeredRoot() {
    return null;
  }
}
