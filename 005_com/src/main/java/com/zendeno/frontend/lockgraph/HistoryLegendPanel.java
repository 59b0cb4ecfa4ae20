/*
 * Builds a two-row legend for the locking history view, with a right-aligned
 * RecordingThresholdPanel after the second row. The first row has a label, the navigation buttons
 * for Scope.ALL and a styled text label that can also show the selected time range. The second row
 * has a label, the buttons for Scope.INTEREST and a text label without the range. Each LegendEntry
 * registers itself in entries when it is built, and updateLegend uses that map to route new counts
 * to the right entry. startOverview and stopOverview only delegate to the threshold panel.
 */
package com.zendeno.frontend.lockgraph;

import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.SwingUtils;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.DurationFormat;
import com.zendeno.frontend.monitors.MonitorMessages;
import com.zendeno.frontend.monitors.RecordingThresholdPanel;
import com.zendeno.frontend.lockgraph.LockingHistoryGraph.Scope;
import com.zendeno.frontend.monitor.edges.actions.KeyedAction;

import java.util.EnumMap;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class HistoryLegendPanel extends JPanel {
  public static final String EVENT_OF_INTEREST_LABEL_NAME = "eventOfInterestLabel";
  public static final String CURRENT_EVENT_LABEL_NAME = "currentEventLabel";
  public static final String LABEL_PREFIX = "label_";
  public static final String MOVE_PREFIX = "move_";
  
  private LockingHistoryPanel view;
  /**
   * Only ALL and INTEREST get an entry, so updateLegend must be called with one of those two
   * scopes.
   */
  private EnumMap<Scope, LegendEntry> entries = new EnumMap<Scope, LegendEntry>(Scope.class);
  private RecordingThresholdPanel overview;
  
  public HistoryLegendPanel(LockingHistoryPanel view) {
    this.view = view;
    overview = new RecordingThresholdPanel((FrontendContext)view.getOwner());
    // Seven columns with the last one growing, and two rows; each row's leading label is followed
    // by its entry's buttons and text label.
    setLayout(new MigLayout(SwingUtils.largeInsetsSpec(Edge.TOP), 
        "[][][][][][][grow]", "[][]"));
    
    add(SwingUtils.setComponentName(
        new JLabel(MonitorMessages.getMessage("current.event.label")), CURRENT_EVENT_LABEL_NAME));
    new LegendEntry(Scope.ALL, true).addToPanel();
    // "newline" starts the second row for the interest entry.
    add(SwingUtils.setComponentName(
        new JLabel(MonitorMessages.getMessage("event.of.interest.label")), EVENT_OF_INTEREST_LABEL_NAME), "newline");
    new LegendEntry(Scope.INTEREST, false).addToPanel();
    
    add(overview, "align right");
  }

  public void updateLegend(Scope category, int currentEventIndex, int numberOfSelectedEvents,
      boolean showNumberOfOtherEvents, int intervalsBeforeCurrent, int intervalsAfterCurrent, long selectionStart,
      long selectionEnd) {
    entries.get(category).updateText(currentEventIndex, numberOfSelectedEvents, 
        showNumberOfOtherEvents, intervalsBeforeCurrent, intervalsAfterCurrent, selectionStart, selectionEnd);
  }

  public void startOverview() {
    overview.refresh();
  }
  
  public void stopOverview() {
    overview.registerListener();
  }
  
  private class LegendEntry {
    private Scope category;
    private boolean showRange;
    private StyledLabel label;
    
    private LegendEntry(Scope category, boolean showRange) {
      this.category = category;
      this.showRange = showRange;
      entries.put(category, this);
      label = new StyledLabel();
      // Renders an initial text at once; with these arguments it reads "{1:b} / 0".
      updateText(0, 0, true, 0, 0, 0L, 0L);
    }
    
    public void updateText(int currentEventIndex, int numberOfSelectedEvents,
        boolean showNumberOfOtherEvents, int intervalsBeforeCurrent, int intervalsAfterCurrent, long selectionStart,
        long selectionEnd) {
      StringBuilder buffer = new StringBuilder();
      // Example: index 2 of 5 selected events gives "{3:b} / 5", with the 1-based position in
      // bold.
      if (showNumberOfOtherEvents) {
        buffer.append("{");
        buffer.append(currentEventIndex + 1);
        buffer.append(":b} / ");
        buffer.append(numberOfSelectedEvents);
      } else {
        // With no events, the scope's display name is shown in gray (128,128,128) in place of the
        // counts.
        if (numberOfSelectedEvents == 0) {
          buffer.append("{");
          buffer.append(category.getDisplayName());
          buffer.append(":f:(128,128,128)}");
        } else {
          buffer.append(MonitorMessages.getMessage("0.before.1.after.label", 
              intervalsBeforeCurrent, intervalsAfterCurrent));
        }
      }
      
      // A zero or negative bound means there is no range to show. Equal bounds show a single "at"
      // time; otherwise a from–to range is shown.
      if (showRange && selectionStart > 0 && selectionEnd > 0) {
        if (selectionStart == selectionEnd) {
          buffer.append("  [");
          buffer.append(FrontendMessages.getMessage("at.0.time.label", formatTime(selectionStart)));
          buffer.append("]");
        } else {
          buffer.append("  [");
          buffer.append(MonitorMessages.getMessage("selected.range.0.to.1.label",
              formatTime(selectionStart), formatTime(selectionEnd)));
          buffer.append("]");
        }
      }
      
      StyledLabelBuilder.setStyledText(label, buffer.toString());
    }

    /**
     * Formats an absolute time as the duration since the time model's start time, at microsecond
     * resolution; it is used for both range bounds.
     */
    private String formatTime(long selectionStart) {
      return DurationFormat.formatDuration(selectionStart - 
          view.getHistoryModel().getOwner().getTimeModel().getStartTime(), true, 
          DurationFormat.Resolution.MICROSECONDS);
    }

    public void addToPanel() {
      // Adds one button per keyed action of this scope, before the text label. Each button is
      // named MOVE_PREFIX plus the scope name plus the shortcut name.
      for (KeyedAction action : ((LockingHistoryGraph)view.getGraph()).getActionsFor(category).values()) {
        JButton button = action.createButton(false);
        button.setName(MOVE_PREFIX + category.name() + action.getShortcut().name());
        add(button);
      }
      
      label.setName(LABEL_PREFIX + category.name());
      add(label);
    }
  }
}
