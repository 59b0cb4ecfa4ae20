/*
 * Probe call tree comparison page. The probe base supplies the probe step and options; this class
 * adds the title, the description, the type key and a call tree result built from the comparison
 * info and context.
 */
package com.zendeno.frontend.comparison.probe;

import com.zendeno.frontend.comparison.model.Comparison;
import com.zendeno.frontend.comparison.model.ComparisonInfo;
import com.zendeno.frontend.comparison.model.impl.CallTreeComparison;

/**
 * Probe call tree comparison
 */
public class ProbeCallTreeComparison extends ProbeComparisonBase
{
  /**
   * Returned by key() to identify this comparison type.
   */
  public static final String TYPE_NAME = "ProbeCallTree";

  public ProbeCallTreeComparison(ProbeComparison owner)
  {
    super(owner);
  }

  @Override
  public String title()
  {
    return "Probe call tree comparison";
  }

  @Override
  public String key()
  {
    return TYPE_NAME;
  }

  @Override
  public String description()
  {
    return "Calculates a differential probe call tree of two snapshots. Use this comparison to show a detailed analysis of "
      + "of the performance changes between two runs.";
  }

  @Override
  protected Comparison createResult(ComparisonInfo info)
  {
    return new CallTreeComparison(info, getComparisonContext());
  }
}
