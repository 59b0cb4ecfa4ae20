/*
 * Settings dialog for the telemetry comparison view, built on ViewSettingsBase, that adds a radio
 * group for the marker symbol drawn at snapshot points. The group is created in createButtons and
 * placed as an extra row in addExtraRows. loadFromModel fills it from the telemetry settings, and
 * applyChanges writes it back before the base class applies its own changes. The telemetry
 * settings from the config store's extra store act as both the graph view and the time axis
 * settings, and the time axis section is hidden.
 */
package com.zendeno.frontend.comparison.settings;

import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.core.d.telemetry.TelemetryType;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.viewsettings.ViewSettingsBase;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.view.GraphView;
import com.zendeno.session.view.TimeAxisView;
import com.zendeno.session.settings.TelemetrySettings;
import com.zendeno.chart.options.NodeMarker;

import java.awt.GridBagConstraints;

import javax.swing.JPanel;

public class TelemetryComparisonSettings extends ViewSettingsBase
{
  private static final String SETTINGS_KEY = "zendeno.comparisons.telemetry.settings";

  /**
   * Only assigned in createButtons, so it is null until the base class has created the buttons.
   */
  private RadioButtonGroup symbolBox;

  public TelemetryComparisonSettings(SnapshotComparisonFrame owner, TelemetryType stats)
  {
    super(owner, stats);
    buildDialog();
  }

  @Override
  public String getHelpKey()
  {
    return SETTINGS_KEY;
  }

  @Override
  protected void loadFromModel()
  {
    super.loadFromModel();
    symbolBox.setSelectedValue(getTelemetrySettings().getSymbol());
  }

  @Override
  protected boolean applyChanges()
  {
    // The cast holds because the group was built from NodeMarker.values().
    NodeMarker marker = (NodeMarker) symbolBox.getSelectedValue();
    getTelemetrySettings().setSymbol(marker);
    return super.applyChanges();
  }

  protected TelemetrySettings getTelemetrySettings()
  {
    return ConfigStore.getInstance().getExtraStore().getTelemetry();
  }

  @Override
  protected String getTitleName()
  {
    return "Telemetry comparison";
  }

  @Override
  protected boolean isTimeAxisHidden()
  {
    return true;
  }

  @Override
  protected void createButtons()
  {
    super.createButtons();
    // The group offers every NodeMarker constant, so loadFromModel can select whatever symbol the
    // settings hold.
    symbolBox = new RadioButtonGroup(NodeMarker.values());
  }

  @Override
  protected void addExtraRows(JPanel panel, GridBagConstraints c)
  {
    super.addExtraRows(panel, c);
    // Advances to the next grid row so the symbol section sits below the base class rows instead
    // of on top of the last one.
    c.gridy++;
    panel.add(createSection("Symbol for Snapshot Points", symbolBox), c);
  }

  @Override
  protected GraphView createTimeAxisPanel()
  {
    // The same telemetry settings object serves as the GraphView here and as the TimeAxisView
    // returned by getSettings.
    return getTelemetrySettings();
  }

  @Override
  protected TimeAxisView getSettings()
  {
    return getTelemetrySettings();
  }
}
