/*
 * Shows one row of monitor-event status in a MonitorEventsBar: a styled label plus the navigation
 * buttons that the history graph model supplies for one EventScope. The constructor registers the
 * instance in the bar's eventLabels map, and MonitorEventsBar.updateEvent uses that map to reach
 * setCounts. Each setCounts call rebuilds the whole label text from the position, the counts and
 * an optional time range. formatTime turns absolute timestamps into offsets from the session
 * start.
 */
package com.zendeno.frontend.locking;

import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.view.monitor.history.actions.MoveToEventAction;
import com.zendeno.frontend.export.DurationFormatter;
import com.zendeno.frontend.export.TimePrecision;

import java.util.Iterator;
import java.util.Map;

import javax.swing.JButton;

class EventCountLabel {
  private EventScope kind;
  private boolean showRange;
  private StyledLabel label;
  final MonitorEventsBar panel;

  EventCountLabel(MonitorEventsBar panel, EventScope kind, boolean showRange) {
    this.panel = panel;
    this.kind = kind;
    this.showRange = showRange;
    // Registration comes before the first setCounts. A second label for the same kind replaces the
    // first in the EnumMap, so later updates would reach only the newer one.
    panel.eventLabels.put(kind, this);
    this.label = new StyledLabel();
    // Starting text: selected with pos 0 and count 0 gives a bold 1 followed by " / 0". Zero times
    // suppress the range part.
    this.setCounts(0, 0, true, 0, 0, 0L, 0L);
  }

  /**
   * When selected, pos is zero-based: pos 4 with count 10 renders a bold 5 and then " / 10". When
   * not selected and count is 0, only the scope's label is shown, in gray. Otherwise the before
   * and after counts are shown; for example, 3 and 7 give "3 before / 7 after".
   */
  public void setCounts(int pos, int count, boolean selected, int before, int after, long time0, long time1) {
    StringBuilder eventLabel = new StringBuilder();
    if (selected) {
      eventLabel.append("{");
      eventLabel.append(pos + 1);
      eventLabel.append(":b} / ");
      eventLabel.append(count);
    } else if (count == 0) {
      eventLabel.append("{");
      eventLabel.append(this.kind.getLabel());
      eventLabel.append(":f:(128,128,128)}");
    } else {
      eventLabel.append(before);
      eventLabel.append(" before / ");
      eventLabel.append(after);
      eventLabel.append(" after");
    }

    // The range is added only when showRange is on and both times are positive, so a time of 0
    // means none. Equal times collapse to a single "[at ...]" point.
    if (this.showRange && time0 > 0L && time1 > 0L) {
      if (time0 == time1) {
        eventLabel.append("  [at ");
        eventLabel.append(this.formatTime(time0));
        eventLabel.append("]");
      } else {
        eventLabel.append("  [selected range ");
        eventLabel.append(this.formatTime(time0));
        eventLabel.append(" to ");
        eventLabel.append(this.formatTime(time1));
        eventLabel.append("]");
      }
    }

    StyledLabelBuilder.setStyledText(this.label, eventLabel.toString());
  }

  private String formatTime(long timestamp) {
    // Subtracts the session start time and formats with microsecond precision, so the label shows
    // time elapsed in the session.
    return DurationFormatter.formatDuration(timestamp - ((FrontendFrame) this.panel.owner.getSession()).getSessionControl().getStartTime(), true, TimePrecision.MICROSECONDS);
  }

  /**
   * The buttons are added first and the label last, so the label follows the buttons in the bar's
   * row. Each button's name joins "move_", the scope and the action's step.
   */
  public void addButtons() {
    Map actions = ((LockingHistoryGraph) this.panel.owner.getModel()).getButtons(this.kind);
    Iterator buttons = actions.values().iterator();

    while (buttons.hasNext()) {
      MoveToEventAction action = (MoveToEventAction) buttons.next();
      JButton button = action.createButton(false);
      button.setName("move_" + this.kind + action.getStep());
      this.panel.add(button);
    }

    this.panel.add(this.label);
  }
}
