package com.zendeno.frontend.comparison.memory2;

import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.f.comparison.ComparisonPanel;
import com.zendeno.frontend.comparison.memory.MemoryCallTreeComparison;

/**
 * A comparison of allocation call trees.
 * 
 */
public class AllocationTreeComparison extends ClassSelectionComparison {

  /**
   * Construct a comparison with the given parent.
   * 
   * @param comparisonSet
   *          the parent comparison set
   */
  public AllocationTreeComparison( MemoryComparisonSet comparisonSet ) {
    super( comparisonSet );
  }

  @Override
  protected ComparisonSettings createFilter() {
    // Uses the plain ComparisonSettings, with no filtered classes chooser.
    return new ComparisonSettings( this );
  }

  @Override
  public String getTitle() {
    return "Allocation tree comparison";
  }

  @Override
  public String getLabel() {
    return "AllocationTree";
  }

  @Override
  public String getSummary() {
    return "Calculates a differential allocation tree of two snapshots Use this comparison to "
        + "analyze allocations of a selected class or package in detail.";
  }

  @Override
  protected ComparisonPanel createResult( ComparisonData data ) {
    return new MemoryCallTreeComparison( data, getFrontend() );
  }
}
