/*
 * Wraps a MonitorType so it is sent to the agent as one int, its id; for example THREADS writes 2.
 * Reading is unsupported and throws.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.AgentSerializable;

import java.io.IOException;

public class MonitorTypeWriter implements AgentSerializable {

  private MonitorType monitorType;

  public MonitorTypeWriter(MonitorType aMonitorType) {
    this.monitorType = aMonitorType;
  }

  @Override
  public void read(AgentDataInput aDataInput, int aVersion) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void write(AgentDataOutput aDataOutput, int aVersion) throws IOException {
    // The constructor accepts null, but write needs a non-null monitorType to read its id.
    aDataOutput.writeInt(monitorType.getId());
  }
}
