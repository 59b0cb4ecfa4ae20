/*
 * Runnable that calls update on one telemetry feed; TelemetryView passes it to
 * FrontendUtil.invokeSafely after appending response data.
 */
package com.zendeno.frontend.probes.telemetry;

import com.zendeno.core.data.stats.ProbeStatistic;

class FeedRefreshTask implements Runnable {
  final ProbeStatistic feed;
  final TelemetryView  view;

  FeedRefreshTask(TelemetryView view, ProbeStatistic feed) {
    this.view = view;
    this.feed = feed;
  }

  @Override
  public void run() {
    feed.update();
  }
}
