/*
 * Shows Probe items by name, with a fixed message when no custom probes are present.
 */
package com.zendeno.frontend.comparison.probe;

import com.zendeno.agent.probe.Probe;

public class CustomProbeChooser extends ProbeChooser<Probe> {
  public CustomProbeChooser() {
    super(Probe.class);
  }

  @Override
  protected String getItemText(Probe probe) {
    return probe.getName();
  }

  @Override
  protected String getEmptyMessage() {
    return "[no custom probes found]";
  }
}
