/*
 * Names the show-events action after the probe: a simple probe uses its control object name, any
 * other probe its selection name. The name is used in both the action name and the tooltip. The
 * buttonVisible flag goes to the base constructor, where it decides whether the accelerator is
 * set.
 */
package com.zendeno.frontend.controlobject.toolbar;

import com.welneria.framework.util.Identifiers;
import com.zendeno.frontend.views.probes.ControlObjectView;
import com.zendeno.frontend.views.probes.ProbeDescriptor;
import com.zendeno.frontend.probes2.ProbeMessages;

public class ShowEventsForSelectedAction extends ShowEventsAction {

  public ShowEventsForSelectedAction(ControlObjectView view, boolean buttonVisible, boolean isSimpleProbe) {
    super(view, buttonVisible);
    ProbeDescriptor probeDescription = view.getContext().getProbe();
    String formattedName = isSimpleProbe ? probeDescription.getControlObjectName() : probeDescription.getSelectionName();
    setActionName(ProbeMessages.getString("show.events.for.selected.0.action", formattedName));
    // The tooltip passes the name through Identifiers.toDisplayText, while the action name above
    // uses it as it is.
    putValue(SHORT_DESCRIPTION, ProbeMessages.getString("show.events.for.selected.0.description", Identifiers.toDisplayText(formattedName)));
  }
}
