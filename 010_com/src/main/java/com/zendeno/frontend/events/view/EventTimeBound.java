/*
 * Picks which end of a probe event gives its timestamp: the start time itself, or the end computed
 * as start plus duration. Each constant's localized label is what toString returns, so lists and
 * combo boxes display that label.
 */
package com.zendeno.frontend.events.view;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.bookmarks.CommonMessages;

public enum EventTimeBound {

  START_TIME(CommonMessages.getString("event.start.time.label")) {
    @Override
    public long getTimestamp(ProbeEvent event) {
      return event.getStartTime();
    }
  }, END_TIME(CommonMessages.getString("event.end.time.label")) {
    @Override
    public long getTimestamp(ProbeEvent event) {
      // An event starting at 1,000 with duration 250 yields 1,250.
      return event.getStartTime() + event.getDuration();
    }
  };

  private final String label;

  EventTimeBound(String label) {
    this.label = label;
  }

  public abstract long getTimestamp(ProbeEvent event);

  @Override
  public String toString() {
    return label;
  }
}
