/*
 * Fills a combo with the probe's telemetry groups and registers a TelemetryView per group with the
 * owning ProbeTelemetriesView. The descriptor list is flat: a TYPE_GROUP_START entry opens a group
 * whose members are the entries that follow it, up to the next start, while entries before any
 * start each form a single-member group. A running count of non-start entries gives each group the
 * index of its first data series. User choices and selectIndex both reach applySelection, which
 * asks the owner to show the chosen card.
 */
package com.zendeno.frontend.probes.telemetry;

import com.zendeno.agent.probe.structures.TelemetryDescriptor;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class TelemetryGroupSelector extends JPanel {

  private JComboBox combo;
  private ProbeTelemetriesView telemetriesView;

  public TelemetryGroupSelector(ProbeTelemetriesView telemetriesView) {
    this.telemetriesView = telemetriesView;
    combo = new JComboBox();
    combo.setRenderer(new TelemetryGroupRenderer());
    // Items are added before any listener exists; the first added item becomes the combo's
    // selection and is applied explicitly.
    populateGroups();
    if (combo.getItemCount() > 0) {
      applySelection();
    }
    // Added last so only later selection changes reach applySelection.
    combo.addActionListener(new GroupSelectionListener(this));
    setLayout(new BorderLayout());
    add(combo, BorderLayout.CENTER);
    combo.setMaximumRowCount(20);
  }

  private void populateGroups() {
    List groupMembers = null;
    int groupStart = 0;
    // Holds the stacked flag of the group that is currently open.
    boolean markedAll = false;

    // an entry with group index 0 starts a new group, the following entries are its members
    for (Iterator it = getGroups().iterator(); it.hasNext(); ) {
      TelemetryDescriptor group = (TelemetryDescriptor)it.next();
      if (group.getType() == TelemetryDescriptor.TYPE_GROUP_START) {
        // Closes the previous group before opening the next; for the first start no group is open
        // and nothing happens.
        flushGroup(groupMembers, groupStart, markedAll);
        groupMembers = new ArrayList();
        combo.addItem(group);
        markedAll = group.isStacked();
      }
      else if (groupMembers != null) {
        groupMembers.add(group);
        // For [start, a, b, start, c] the count is 2 when the first group closes and 3 when the
        // second does.
        groupStart++;
      }
      else {
        combo.addItem(group);
        List members = Collections.singletonList(group);
        // Reached only before the first group start, where markedAll is always false; the entry
        // gets its own card and the current count as start index.
        telemetriesView.addTelemetryGroup(group, members, groupStart, markedAll);
        groupStart++;
        markedAll = false;
      }
    }

    // Closes the last open group, which no later start entry would close.
    flushGroup(groupMembers, groupStart, markedAll);
  }

  private void flushGroup(List groupMembers, int groupStart, boolean hasAllProbe) {
    if (groupMembers != null) {
      // The group's start descriptor is the last combo item, since flushing happens before the
      // next start is added; count minus members gives the first index, e.g. 3 - 1 = 2 for c.
      TelemetryDescriptor group = (TelemetryDescriptor)combo.getItemAt(combo.getItemCount() - 1);
      telemetriesView.addTelemetryGroup(group, groupMembers, groupStart - groupMembers.size(), hasAllProbe);
    }
  }

  final void applySelection() {
    telemetriesView.selectProbe(getSelectedGroup());
  }

  public TelemetryDescriptor getSelectedGroup() {
    return (TelemetryDescriptor)combo.getSelectedItem();
  }

  private List getGroups() {
    return telemetriesView.getProbeView().getNode().getAgentProbe().getTelemetries();
  }

  public boolean selectIndex(int groupIndex) {
    if (groupIndex >= 0 && groupIndex < combo.getItemCount()) {
      // The selection change reaches the owner through the combo's action listener rather than by
      // a direct call here.
      combo.setSelectedIndex(groupIndex);
      return true;
    }
    else {
      return false;
    }
  }

}
