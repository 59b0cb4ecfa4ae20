/*
 * Filter panel for the telemetry view, with a white background, no filter states and the view key
 * "telemetries". Any state change calls autoUpdate on the owning AbstractTelemetryView, which it
 * reaches by casting the parent panel.
 */
package com.zendeno.frontend.telemetry;

import com.welneria.framework.gui.ViewKey;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.ui.FilterItem;
import com.zendeno.frontend.widgets.StateFilterPanel;

import java.awt.Color;

public class TelemetryListView
    extends StateFilterPanel<FilterItem> {

  public TelemetryListView(AbstractTelemetryView model) {
    super(model);
    setBackground(Color.WHITE);
  }

  protected AbstractTelemetryView layoutComponents() {
    return (AbstractTelemetryView) super.getParentPanel();
  }

  @Override
  protected ViewKey createController() {
    return ViewKey.of("telemetries");
  }

  @Override
  public String getLabel() {
    return null;
  }

  @Override
  protected FilterItem[] getStates() {
    // An empty array, so the panel offers no states to choose from.
    return new FilterItem[0];
  }

  @Override
  protected void onStateChanged() {
    layoutComponents().autoUpdate();
  }

  @Override
  protected AutoUpdatable getParentPanel() {
    return layoutComponents();
  }
}
