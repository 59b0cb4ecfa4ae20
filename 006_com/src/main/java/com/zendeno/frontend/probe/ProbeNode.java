package com.zendeno.frontend.probe;

import com.zendeno.session.ProbeType;
import com.zendeno.session.SessionProvider;

/**
 * Settings of a built-in probe. The probe exists before the agent reports it, so its identity and
 * labels come from the probe type; the agent probe is attached once the agent lists it.
 */
public class ProbeNode extends ProbeSettings {

  private final ProbeType probeType;
  private final SessionProvider sessionProvider;

  public ProbeNode(ProbeType probeType, SessionProvider sessionProvider) {
    super(null);
    this.probeType = probeType;
    this.sessionProvider = sessionProvider;
  }

  /**
   * The type id the agent reports for this built-in probe, so the probe list finds this node.
   */
  @Override
  public int getTypeId() {
    return probeType.getId();
  }

  /**
   * The agent's probe id of a built-in probe is its probe class name.
   */
  @Override
  public String getKey() {
    return probeType.getProbeClassName();
  }

  @Override
  public String getName() {
    return probeType.toString();
  }

  @Override
  public String getDescription() {
    return probeType.getDescription();
  }

  @Override
  public String getPluralName() {
    return probeType.getPluralLabel();
  }

  @Override
  public String getSingularName() {
    return probeType.getSingularLabel();
  }

  @Override
  public String getNameLabel() {
    return probeType.getKeyLabel();
  }
}
