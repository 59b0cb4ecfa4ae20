/*
 * Settings page that adds a preferred graph type choice, one button per GraphType value, to the
 * options of SettingsPageBase. The selection is loaded from and stored to the session's probe
 * settings, while thresholds come from the session's monitor thresholds.
 */
package com.zendeno.frontend.monitor.settings;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.EnumButtonGroup;
import com.zendeno.backend.settings.MonitorThresholds;
import com.zendeno.backend.settings.ProbeSettings;
import com.zendeno.backend.settings.types.GraphType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;

import javax.swing.JPanel;

public class GraphTypeSettingsDialog extends SettingsPageBase<MainWindow> {

  private EnumButtonGroup<GraphType> graphTypeSelector;

  public GraphTypeSettingsDialog(MainWindow mainWindow) {
    super(mainWindow);

    initDialog();
  }

  @Override
  protected MonitorThresholds getMonitorThresholds() {
    return getSession().getMonitorThresholds();
  }

  protected ProbeSettings getProbeSettings() {
    return getSession().getProbeSettings();
  }

  @Override
  protected void updateControls() {
    super.updateControls();

    // Runs after super.updateControls, so the base controls are refreshed first.
    graphTypeSelector.setSelectedValue(getProbeSettings().getGraphType());
  }

  @Override
  protected boolean applyChanges() {
    // The graph type is stored before super.applyChanges runs, so it is kept even when the base
    // returns false and the dialog stays open.
    getProbeSettings().setGraphType(graphTypeSelector.getSelectedValue());

    return super.applyChanges();
  }

  @Override
  protected void createComponents() {
    super.createComponents();

    graphTypeSelector = new EnumButtonGroup<GraphType>(GraphType.values());
  }

  @Override
  protected void addOptions(JPanel panel) {
    super.addOptions(panel);

    panel.add(ComponentFactory.createTitledGroup(FrontendMessages.getMessage("preferred.graph.type.title"), graphTypeSelector));
  }

}
