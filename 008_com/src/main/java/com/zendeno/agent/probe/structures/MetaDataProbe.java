/*
 * Wraps the ProbeMetaData given at construction so it can be used wherever a Probe is expected.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.api.agent.probe.Probe;
import com.zendeno.api.agent.probe.ProbeMetaData;

public class MetaDataProbe implements Probe
{
  private ProbeMetaData metaData;

  public MetaDataProbe(ProbeMetaData data)
  {
    metaData = data;
  }

  public ProbeMetaData getMetaData()
  {
    return metaData;
  }
}
