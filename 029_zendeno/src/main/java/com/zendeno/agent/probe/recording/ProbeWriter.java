/*
 * Sink that receives probe descriptors one at a time and may fail with IOException.
 */
package com.zendeno.agent.probe.recording;

import com.zendeno.agent.probe.ProbeDescriptor;

import java.io.IOException;

public interface ProbeWriter {
  void write(ProbeDescriptor descriptor) throws IOException;
}
