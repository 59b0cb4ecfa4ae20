/*
 * Wraps a probe with a fixed status class id and an optional ProbeContext. When a handler is
 * given, the probe's context is set to it and enablement checks defer to it; without a handler,
 * everything counts as enabled.
 */
package com.zendeno.agent.probe.recording;

import com.zendeno.agent.probe.AbstractProbe;

public class FilteredProbeContext extends ProbeBase {
  private ProbeContext handler;
  private int id;

  public FilteredProbeContext(AbstractProbe probe, int id) {
    super(probe);
    this.id = id;
  }

  public FilteredProbeContext(AbstractProbe probe, ProbeContext handler, int id) {
    this(probe, id);
    this.handler = handler;
    probe.setContext(handler);
  }

  @Override
  public boolean isEnabled() {
    return handler == null ? true : handler.isEnabled();
  }

  @Override
  public int getStatusClass() {
    return id;
  }

  @Override
  public boolean isEnabledFor(String probeName) {
    return handler == null ? true : handler.isEnabledFor(probeName);
  }
}
