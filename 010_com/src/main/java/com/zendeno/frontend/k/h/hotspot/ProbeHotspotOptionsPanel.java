/*
 * Probe list panel for the events view. When the view provides a calculate-hotspots action, that
 * action and a separator are put at top priority in the menu being built.
 */
package com.zendeno.frontend.k.h.hotspot;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.views.probes.hotspot.actions.CalculateHotspotsAction;

public class ProbeHotspotOptionsPanel extends ProbeListBase
{
  private ProbeEventsView probePanel;

  public ProbeHotspotOptionsPanel( ProbeEventsView probePanel )
  {
    super( probePanel, false );
    this.probePanel = probePanel;
    initialize();
  }

  @Override
  protected void configureRenderer( MenuBuilder builder )
  {
    super.configureRenderer( builder );
    CalculateHotspotsAction calculateAction = probePanel.getCalculateAction();
    // Without an action, the menu keeps only what the base class added.
    if( null != calculateAction )
    {
      builder.addAction( calculateAction, MenuBuilder.PRIORITY_TOP );
      builder.addSeparator( MenuBuilder.PRIORITY_TOP );
    }
  }
}
