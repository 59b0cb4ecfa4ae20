/*
 * Thread-local slot that gives each thread its own new PendingPayload on first get, so a pending
 * stream payload stays on the thread that stored it.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.custom.PendingPayload;

class ProbeStateLocal extends ThreadLocal {

  final ProcessProbe probe;

  ProbeStateLocal(ProcessProbe probe) {
    this.probe = probe;
  }
  
  protected PendingPayload createProbeState() {
    return new PendingPayload();
  }

  @Override
  protected Object initialValue() {
    return createProbeState();
  }
}
