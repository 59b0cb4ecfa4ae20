/*
 * Defines the allocation hot spot comparison in the memory set. ClassSelectionComparison supplies
 * the class selection page and the per-snapshot tree loading. This class adds the texts, the
 * memory hot spots result panel and its own settings page.
 */
package com.zendeno.frontend.comparison.memory2;

import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.f.comparison.ComparisonPanel;
import com.zendeno.frontend.comparison.memory.MemoryHotspotsComparison;

public class AllocationHotSpotComparison extends ClassSelectionComparison {

  public AllocationHotSpotComparison( MemoryComparisonSet comparisonSet ) {
    super( comparisonSet );
  }

  @Override
  public String getTitle() {
    return "Allocation hot spot comparison";
  }

  @Override
  public String getLabel() {
    return "AllocationHotSpots";
  }

  @Override
  public String getSummary() {
    return "Calculates a comparison of the allocation hot spots between two snapshots. Use this "
        + "comparison to analyze a selected class or package.";
  }

  @Override
  protected ComparisonPanel createResult( ComparisonData data ) {
    return new MemoryHotspotsComparison( data, getFrontend() );
  }

  @Override
  protected ComparisonSettings createFilter() {
    // This settings page adds a filtered classes chooser and the aggregation methods option. The
    // allocation tree comparison uses plain ComparisonSettings and has neither.
    return new FilteredAllocationHotSpots( this );
  }
}
