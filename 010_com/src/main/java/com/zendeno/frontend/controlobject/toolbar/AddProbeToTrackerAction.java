/*
 * Menu action that adds one value type of a probe to the tracker. When triggered, it gets a
 * TrackingInfo for its fixed value type from the source, records it in the probe view context, and
 * sends a TrackingEvent with the probe id, that info and true. It starts disabled;
 * AddToTrackerMenu.setEnabled turns it on together with the menu.
 */
package com.zendeno.frontend.controlobject.toolbar;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.core.comm.events.TrackingEvent;
import com.zendeno.frontend.controlobject.TrackingInfoSource;
import com.zendeno.frontend.views.probes.ProbeViewContext;

import java.awt.event.ActionEvent;

public class AddProbeToTrackerAction extends ToolbarAction {

  private ProbeViewContext panel;

  private TrackingInfoSource source;

  private ProbeValueType valueType;

  public AddProbeToTrackerAction(ProbeViewContext probeTracker, TrackingInfoSource source, ProbeValueType valueType, String keyName) {
    this.panel = probeTracker;
    this.source = source;
    this.valueType = valueType;
    setActionName(keyName);
    // The component name is the value type's enum constant name.
    putValue("componentName", valueType.name());
    setEnabled(false);
  }

  public ProbeValueType getValueType() {
    return valueType;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    TrackingInfo info = source.createTrackingInfo(valueType);
    TrackingEvent event = new TrackingEvent(panel.getProbe().getId(), info, true);
    // The same info object is recorded locally first and then sent inside the event.
    panel.addTracking(info);
    panel.sendEvent(event);
  }

  @Override
  public String toString() {
    // Returns the NAME property, so the action shows as its name wherever it is printed.
    return (String) getValue(NAME);
  }

}
