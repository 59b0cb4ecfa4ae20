/*
 * Runnable that applies one MonitorInfo response to a RecordingThresholdsPanel. The panel queues
 * it with invokeLater, so run executes on the Swing event thread.
 */
package com.zendeno.frontend.monitor;

import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.response.MonitorInfo;

class ThresholdUpdater implements Runnable {
  final ResponseEvent responseEvent;
  final RecordingThresholdsPanel panel;

  ThresholdUpdater(RecordingThresholdsPanel panel, ResponseEvent responseEvent) {
    this.panel = panel;
    this.responseEvent = responseEvent;
  }

  @Override
  public void run() {
    MonitorInfo monitorInfo = (MonitorInfo) responseEvent.getResponse();
    // The response's version value is shown as the blocking threshold, and its count as the
    // waiting threshold.
    panel.showThresholds(monitorInfo.getVersion(), monitorInfo.getCount());
  }
}
