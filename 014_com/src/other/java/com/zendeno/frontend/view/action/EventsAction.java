/*
 * Session-bound toolbar action for a probe's event view, labeled "Events", with an icon loaded
 * once into a public static field. It accepts a plain Probe rather than a Probe2, and createView
 * builds an EventView for the container.
 */
package com.zendeno.frontend.view.action;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.j.icons.Probe;
import com.zendeno.frontend.j.icons.ProbeContainer;
import com.zendeno.frontend.j.icons.ProbeView;
import com.zendeno.frontend.views.probes.events.EventView;

import javax.swing.Icon;

public class EventsAction extends ViewAction {
  public static final Icon eventsIcon = IconLoader.load("event_data_16.png");
  private static final String viewId = "eventView";

  public EventsAction(Probe d) {
    super(d, viewId);
    putValue(NAME, "Events");
    putValue(SMALL_ICON, eventsIcon);
  }

  @Override
  public ProbeView createView(ProbeContainer container) {
    return new EventView(container);
  }

  @Override
  public boolean isSessionBound() {
    return true;
  }
}
