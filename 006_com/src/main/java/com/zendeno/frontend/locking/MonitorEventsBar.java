/*
 * Lays out a two-row status bar for the locking history view. The first row is the current event
 * and the second the event of interest; each holds an EventCountLabel with its buttons. The second
 * row also has the recording thresholds panel, aligned right. updateEvent passes new counts to the
 * label registered for a scope.
 */
package com.zendeno.frontend.locking;

import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.monitor.RecordingThresholdsPanel;

import java.util.EnumMap;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class MonitorEventsBar extends JPanel {
  HistoryGraphView owner;
  /**
   * Filled by the EventCountLabel constructors. Only ALL and INTEREST are registered, so
   * updateEvent needs one of those two.
   */
  EnumMap eventLabels;
  private RecordingThresholdsPanel thresholdsPanel;

  public MonitorEventsBar(HistoryGraphView owner) {
    this.eventLabels = new EnumMap(EventScope.class);
    this.owner = owner;
    this.thresholdsPanel = new RecordingThresholdsPanel((FrontendFrame) owner.getSession());

    setLayout(new MigLayout(SwingUtils.smallInsetsSpec(Edge.TOP), "[][][][][][][grow]", "[][]"));

    add(new JLabel("Current event:"));
    (new EventCountLabel(this, EventScope.ALL, true)).addButtons();
    add(new JLabel("Event of interest:"), "newline");
    (new EventCountLabel(this, EventScope.INTEREST, false)).addButtons();
    add(thresholdsPanel, "align right");
  }

  public void updateEvent(EventScope type, int pos, int count, boolean selected, int before, int after, long time0, long time1) {
    ((EventCountLabel) this.eventLabels.get(type)).setCounts(pos, count, selected, before, after, time0, time1);
  }

  public void refreshThresholds() {
    this.thresholdsPanel.refresh();
  }
}
