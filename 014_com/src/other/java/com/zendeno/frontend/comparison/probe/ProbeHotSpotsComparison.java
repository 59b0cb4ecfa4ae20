/*
 * Probe hot spot comparison page. The probe base supplies the probe step and options; this class
 * adds the title, the description, the type key and a hot spot result built from the comparison
 * info and context.
 */
package com.zendeno.frontend.comparison.probe;

import com.zendeno.frontend.comparison.model.Comparison;
import com.zendeno.frontend.comparison.model.ComparisonInfo;
import com.zendeno.frontend.comparison.model.impl.HotSpotComparison;

/**
 * Probe hot spot comparison
 */
public class ProbeHotSpotsComparison extends ProbeComparisonBase
{
  /**
   * Returned by key() to identify this comparison type.
   */
  public static final String TYPE_NAME = "ProbeHotSpots";

  public ProbeHotSpotsComparison(ProbeComparison owner)
  {
    super(owner);
  }

  @Override
  public String title()
  {
    return "Probe hot spot comparison";
  }

  @Override
  public String key()
  {
    return TYPE_NAME;
  }

  @Override
  public String description()
  {
    return "Calculates a comparison of the hot spots of a selected probe between two snapshots. This works for all probes "
      + "that show a hot spots view.";
  }

  @Override
  protected Comparison createResult(ComparisonInfo info)
  {
    return new HotSpotComparison(info, getComparisonContext());
  }
}
