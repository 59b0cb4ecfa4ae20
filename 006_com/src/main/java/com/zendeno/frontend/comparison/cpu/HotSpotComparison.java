/*
 * Defines the CPU hot spot comparison. It supplies the label, title and summary text, a hot spot
 * panel built from the filled ComparisonData, and an options page that adds a filtered classes
 * selector to the call time options.
 */
package com.zendeno.frontend.comparison.cpu;

import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.f.comparison.ComparisonPanel;
import com.zendeno.frontend.f.b.comparison.HotspotComparison;
import com.zendeno.frontend.comparison.threads.CallTimeComparisonPage;
import com.zendeno.frontend.comparison.threads.ThreadSelectionComparison;

public class HotSpotComparison extends ThreadSelectionComparison {

  public HotSpotComparison( CpuComparisonSet comparisonSet ) {
    super( comparisonSet );
  }

  @Override
  public String getTitle() {
    return "Hot spot comparison";
  }

  @Override
  public String getLabel() {
    return "HotSpots";
  }

  @Override
  public String getSummary() {
    return "Calculates a comparison of the CPU hot spots between two snapshots. Use this "
        + "comparison for an overview of the changes between two runs.";
  }

  @Override
  protected ComparisonPanel createResult( ComparisonData data ) {
    return new HotspotComparison( data, getFrontend() );
  }

  @Override
  public boolean requiresDistinct() {
    return false;
  }

  @Override
  protected CallTimeComparisonPage createOptions() {
    // CallTreeFilteredClasses adds a filtered classes combo box. It writes the box's handling into
    // the data under "filteredClasses" and reads "filteredclasses" from report properties.
    return new CallTreeFilteredClasses( this );
  }
}
