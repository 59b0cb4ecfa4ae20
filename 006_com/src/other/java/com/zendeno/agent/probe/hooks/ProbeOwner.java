/*
 * Holds its probe; ProcessProbe uses one instance only as the monitor for process tracking.
 */
package com.zendeno.agent.probe.hooks;

class ProbeOwner {

  final ProcessProbe probe;

  ProbeOwner(ProcessProbe probe) {
    this.probe = probe;
  }
}
