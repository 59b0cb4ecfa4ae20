/*
 * Groups the monitor entries that share one edge kind: owning, waiting, parked or blocked. It
 * builds the HTML label and the stack traces the edge popup shows for them. The list starts as an
 * immutable singleton and becomes an ArrayList on the first addEntry. The label is built once and
 * cached, so all addEntry calls must happen before the first getLabel.
 */
package com.zendeno.frontend.monitor.popup;

import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.events.MonitorEntry;
import com.zendeno.core.events.RecordFilter;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.DurationFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MonitorEdge {
  /**
   * Set on the first getLabel call and never cleared.
   */
  private String cachedLabel;
  private List<MonitorEntry> entries;
  private ContentElement edgeType;
  private MainWindow frame;

  public MonitorEdge(MonitorEntry entry, ContentElement edgeType, MainWindow frame) {
    entries = Collections.singletonList(entry);
    this.edgeType = edgeType;
    this.frame = frame;
  }

  public void addEntry(MonitorEntry entry) {
    try {
      // The first add hits the immutable singleton and throws, so the entries are copied into an
      // ArrayList and added there. For example, one entry plus addEntry yields a mutable list of
      // two, and later adds succeed directly.
      entries.add(entry);
    } catch (UnsupportedOperationException ex) {
      // the initial singleton list is immutable
      entries = new ArrayList<>(entries);
      entries.add(entry);
    }
  }

  public String getLabel() {
    if (cachedLabel == null) {
      // A single entry is described in full. Several entries are summarised by a count label.
      if (entries.size() == 1) {
        cachedLabel = describeEntry(0);
      } else {
        cachedLabel = getCountLabel();
        // Owning edges show only the count. The other kinds also sum each entry's total time under
        // the monitor's current time filter and append the sum in parentheses.
        if (edgeType != ContentElement.OWNING) {
          long totalTime = 0;
          for (MonitorEntry entry : entries) {
            totalTime += entry.getTotalTime(frame.getMonitor().getSettings().getTimeFilter());
          }
          cachedLabel += " (" + formatTotalTime(totalTime) + ")";
        }
      }
    }
    return cachedLabel;
  }

  private String formatTotalTime(long totalTime) {
    return FrontendMessages.getBoldArgumentsHtml("monitor.total.time.0.edge.label", new Object[] {
        DurationFormat.formatDuration(totalTime, true, DurationFormat.Resolution.MICROSECONDS)
    });
  }

  private String getCountLabel() {
    switch (edgeType) {
      case OWNING:
        return FrontendMessages.getMessage("monitor.owning.edge.label", entries.size());
      case WAITING:
        return FrontendMessages.getMessage("monitor.waiting.edge.label", entries.size());
      case PARKED:
        return FrontendMessages.getMessage("monitor.parked.edge.label", entries.size());
      case BLOCKED:
        return FrontendMessages.getMessage("monitor.blocked.edge.label", entries.size());
      default:
        return "<unknown>";
    }
  }

  public List<MonitorEntry> getEntries() {
    return entries;
  }

  protected String describeEntry(int i) {
    MonitorEntry entry = entries.get(i);
    long startTime = entry.getStartTime();
    String state = getStateLabel();
    // Non-owning states get a "since" time measured from the monitor's base time. For example,
    // start 5,000,000 and base 2,000,000 formats the difference 3,000,000 at microsecond
    // resolution. The link target stays the absolute start time.
    if (edgeType != ContentElement.OWNING) {
      state += " " + FrontendMessages.getMessage("since.0.time.label", new Object[] {
          linkify(DurationFormat.formatDuration(startTime - frame.getMonitor().getBaseTime(), true, DurationFormat.Resolution.MICROSECONDS), startTime)
      });
    }
    return state;
  }

  private String getStateLabel() {
    switch (edgeType) {
      case OWNING:
        return FrontendMessages.getMessage("got.monitor.label");
      case WAITING:
        return FrontendMessages.getMessage("waiting.for.monitor.label");
      case PARKED:
        return FrontendMessages.getMessage("parked.monitor.label");
      case BLOCKED:
        return FrontendMessages.getMessage("blocked.on.monitor.label");
      default:
        return "<unknown>";
    }
  }

  /**
   * When linkable, the href is the raw start time, which the popup's hyperlink handler parses back
   * as a long. Otherwise the time is only shown in bold.
   */
  protected String linkify(String time, long startTime) {
    if (isLinkable()) {
      return "<a href=" + startTime + ">" + time + "</a>";
    } else {
      return "<b>" + time + "</b>";
    }
  }

  /**
   * Always false here, so describeEntry emits bold text. A subclass returns true to get clickable
   * times.
   */
  protected boolean isLinkable() {
    return false;
  }

  public List<FrameLocation> getEntryRecords(int i) {
    RecordFilter recordFilter = frame.getMonitor().getSettings().getRecordFilter();
    // Owning edges show the owner's stack and every other kind shows the wait stack, each filtered
    // by the monitor's current record filter. i must be a valid entry index.
    if (edgeType == ContentElement.OWNING) {
      return entries.get(i).getOwnerStack(recordFilter);
    } else {
      return entries.get(i).getWaitStack(recordFilter);
    }
  }

  public int size() {
    return entries.size();
  }

  public ContentElement getEdgeType() {
    return edgeType;
  }
}
