/*
 * Wraps a metric for display in a combo box; the shared DEFAULT instance wraps null and shows a
 * localized duration label, while every other option shows its metric's display name.
 */
package com.zendeno.frontend.threads;

import com.zendeno.agent.probe.structures.MetricStructure;
import com.zendeno.frontend.FrontendMessages;

public class MetricOption {
  public static final MetricOption DEFAULT = new MetricOption(null);

  private MetricStructure metric;

  public MetricOption(MetricStructure metric) {
    this.metric = metric;
  }

  public MetricStructure getMetric() {
    return metric;
  }

  @Override
  public String toString() {
    if (metric == null) {
      return FrontendMessages.getMessage("duration.metric");
    } else {
      return metric.getDisplayName();
    }
  }
}
