/*
 * Collects the lock events of one LockState between two graph nodes and turns them into HTML
 * labels and stack traces. A new group holds one event; addEdge appends more. getLabel describes a
 * single event by its state and start time, or several by a count plus, unless the state is
 * OWNING, their summed duration. getStackTrace resolves an event's owner or waiter stack through
 * the recording's stack resolver.
 */
package com.zendeno.frontend.lockgraph;

import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.core.heap.StackResolver;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.monitors.MonitorMessages;
import com.zendeno.frontend.ui.view.TimeFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One or more ProfileEvent edges of the same LockState, with a label that is built once and
 * cached.
 */
public class EdgeGroup {
  /**
   * Filled on the first getLabel call and never reset; addEdge leaves it alone, so every edge must
   * be added before the label is first read.
   */
  private String cachedLabel;
  private FrontendFrame context;
  private List<ProfileEvent> edges;
  private LockState type;

  public EdgeGroup(ProfileEvent monitorInfo, LockState type, FrontendFrame context) {
    // The singleton list can't grow; addEdge swaps it for an ArrayList on the first append.
    this.edges = Collections.singletonList(monitorInfo);
    this.type = type;
    this.context = context;
  }

  public void addEdge(ProfileEvent monitorInfo) {
    // The first add fails on the singleton list and falls through to the copy; later adds go
    // straight to the ArrayList. A group of one event becomes a mutable list of two after the
    // first call.
    try {
      edges.add(monitorInfo);
    } catch (UnsupportedOperationException e) {
      edges = new ArrayList<>(edges);
      edges.add(monitorInfo);
    }
  }

  public String getLabel() {

    if (cachedLabel == null) {
      // With one event the label names its state and start time, not a count.
      if (edges.size() == 1) {
        cachedLabel = describeEdge(0);
      } else {
        cachedLabel = buildCountLabel();

        // Add total time for non-owning edges
        if (type != LockState.OWNING) {
          long totalTime = 0;

          for (ProfileEvent monitorInfo : edges) {
            // Each duration is measured against the recording's end time. For three WAITING events
            // lasting 100, 200 and 300, totalTime is 600, formatted and appended in bold inside
            // parentheses.
            totalTime += monitorInfo.getDuration(context.getSession().getRecording().getEndTime());
          }

          String s = formatTotalTime(totalTime);
          cachedLabel += " (" + s + ")";
        }
      }
    }

    return cachedLabel;
  }

  private String formatTotalTime(long totalTime) {
    String duration = TimeFormat.format(totalTime, true, TimeFormat.Unit.MICROSECONDS);
    return MonitorMessages.getBoldMessage("monitor.total.time.0.edge.label", new Object[]{duration});
  }

  private String buildCountLabel() {
    String countLabel;

    // Picks the message for the group's state and fills in the event count, so four BLOCKED events
    // give the blocked message with 4.
    switch (type) {
      case OWNING:
        countLabel = MonitorMessages.getMessage("monitor.owning.edge.label", edges.size());
        break;

      case WAITING:
        countLabel = MonitorMessages.getMessage("monitor.waiting.edge.label", edges.size());
        break;

      case PARKED:
        countLabel = MonitorMessages.getMessage("monitor.parked.edge.label", edges.size());
        break;

      case BLOCKED:
        countLabel = MonitorMessages.getMessage("monitor.blocked.edge.label", edges.size());
        break;

      default:
        // Reached only if LockState gains a constant that is not handled here.
        throw new MatchException(null, null);
    }

    return countLabel;
  }

  public List<ProfileEvent> getEdges() {
    return edges;
  }

  /**
   * edgeIndex must lie in 0..size()-1.
   */
  protected String describeEdge(int edgeIndex) {
    long timestamp = edges.get(edgeIndex).getTime();
    String label = getStateLabel();

    if (type != LockState.OWNING) {
      // The displayed time is relative to the session start, while linkify still receives the
      // absolute timestamp.
      String relTimestamp = TimeFormat.format(timestamp - context.getSession().getStartTime(), true, TimeFormat.Unit.MICROSECONDS);
      label += " " + MonitorMessages.getMessage("since.0.time.label", linkify(relTimestamp, timestamp));
    }

    return label;
  }

  private String getStateLabel() {
    String label;
    switch (type) {
      case OWNING:
        label = MonitorMessages.getMessage("got.monitor.label");
        break;
      case WAITING:
        label = MonitorMessages.getMessage("waiting.for.monitor.label");
        break;
      case PARKED:
        label = MonitorMessages.getMessage("parked.monitor.label");
        break;
      case BLOCKED:
        label = MonitorMessages.getMessage("blocked.on.monitor.label");
        break;
      default:
        throw new MatchException(null, null);
    }
    return label;
  }

  protected String linkify(String label, long timestamp) {
    if (isLinkable()) {
      // The href carries the absolute timestamp, not the relative text shown in the link.
      return "<a href=" + timestamp + ">" + label + "</a>";
    } else {
      return "<b>" + label + "</b>";
    }
  }

  protected boolean isLinkable() {
    // Returning false here means times are drawn bold, never as links, unless a subclass overrides
    // this.
    return false;
  }

  public List<ObjectLocation> getStackTrace(int edgeIndex) {
    // edgeIndex must lie in 0..size()-1; the recording's resolver is passed to both kinds of stack
    // lookup.
    StackResolver heapDumpExtended = context.getSession().getRecording().getStackResolver();

    // Owning edges use the owner stack, all other edges use the waiter stack
    return type == LockState.OWNING ?
        edges.get(edgeIndex).getOwnerStack(heapDumpExtended) : edges.get(edgeIndex).getWaiterStack(heapDumpExtended);
  }

  public int size() {
    return edges.size();
  }

  public LockState getType() {
    return type;
  }
}
