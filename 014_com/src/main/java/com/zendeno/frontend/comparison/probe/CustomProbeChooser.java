/*
 * Chooser for custom probes. It sorts them by their natural order, labels each one with its name,
 * and shows a fixed message when a refilled list is empty.
 */
package com.zendeno.frontend.comparison.probe;

import com.zendeno.agent.probe.Probe3;

/**
 * Combo box for choosing a custom probe.
 */
public class CustomProbeChooser extends AbstractProbeChooser<Probe3>
{
  public CustomProbeChooser()
  {
    super(Probe3.class);
  }

  @Override
  protected String describe(Probe3 probe)
  {
    return probe.getName();
  }

  @Override
  protected String emptyMessage()
  {
    return "[no custom probes found]";
  }
}
