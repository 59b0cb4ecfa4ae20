/*
 * Defines the CPU call tree comparison for CpuComparisonSet. It supplies the label, title and
 * summary text, builds the differential call tree panel from the filled ComparisonData, and keeps
 * the base call time options page. Thread selection comes from ThreadSelectionComparison.
 */
package com.zendeno.frontend.comparison.cpu;

import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.f.comparison.ComparisonPanel;
import com.zendeno.frontend.comparison.threads.CallTimeComparisonPage;
import com.zendeno.frontend.comparison.threads.ThreadSelectionComparison;

public class CallTreeComparison extends ThreadSelectionComparison {

  public CallTreeComparison( CpuComparisonSet comparisonSet ) {
    super( comparisonSet );
  }

  @Override
  public String getLabel() {
    return "CallTree";
  }

  @Override
  public String getTitle() {
    return "Call tree comparison";
  }

  @Override
  public String getSummary() {
    return "Calculates a differential call tree of two snapshots. Use this comparison to show a "
        + "detailed analysis of of the performance changes between two runs.";
  }

  @Override
  protected ComparisonPanel createResult( ComparisonData data ) {
    // The result panel class has the same simple name as this class, so it is named in full;
    // importing it would clash with this declaration.
    return new com.zendeno.frontend.f.b.comparison.CallTreeComparison( data,
        getFrontend() );
  }

  @Override
  public boolean requiresDistinct() {
    // False allows both sides of the comparison to use the same snapshot.
    return false;
  }

  /**
   * The hot spot comparison adds a filtered classes selector, but this comparison keeps the base
   * call time options page.
   */
  @Override
  protected CallTimeComparisonPage createOptions() {
    return new CallTimeComparisonPage( this );
  }
}
