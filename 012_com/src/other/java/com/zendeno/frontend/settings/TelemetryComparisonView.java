/*
 * Settings dialog for the telemetry comparison window that adds a radio group for the snapshot
 * point symbol to the shared descriptor holder. populateFields lets the base class fill its fields
 * before selecting the stored symbol. applyFields stores the symbol before running the base
 * class's apply, and returns that result. All three settings accessors return the same telemetry
 * settings object from the embedded engine, so the base class and this view edit one node.
 */
package com.zendeno.frontend.settings;

import com.app.ui.EnumRadioGroup;
import com.zendeno.core.data.source.ProfileDataSource;
import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.config.AppServices;
import com.zendeno.frontend.chart.options.MarkerShape;

import java.awt.GridBagConstraints;

import javax.swing.JPanel;

public class TelemetryComparisonView extends SettingsDescriptorHolder<ComparisonWindow> {
  private static final String settingsId = "zendeno.comparisons.telemetry.settings";
  private EnumRadioGroup<MarkerShape> symbolSelector;

  public TelemetryComparisonView(ComparisonWindow owner, ProfileDataSource ds) {
    super(owner, ds);
    buildDialog();
  }

  public String getSettingsId() {
    return settingsId;
  }

  protected void populateFields() {
    super.populateFields();
    symbolSelector.selectKey(getSettings().getSymbol());
  }

  protected boolean applyFields() {
    getSettings().setSymbol(symbolSelector.getSelectedKey());
    return super.applyFields();
  }

  protected SnapshotSymbolSettings getSettings() {
    return AppServices.getApplication().getEmbeddedEngine().getTelemetrySettings();
  }

  protected String getViewName() {
    return "Telemetry comparison";
  }

  protected boolean isTimeAxisHidden() {
    return true;
  }

  protected void createButtons() {
    super.createButtons();
    // Created together with the base class's controls, before addExtraControls places it in its
    // own row.
    symbolSelector = new EnumRadioGroup<MarkerShape>(MarkerShape.values());
  }

  protected void addExtraControls(JPanel panel, GridBagConstraints gbc) {
    super.addExtraControls(panel, gbc);
    gbc.gridy++;
    panel.add(createSelectorPanel("Symbol for Snapshot Points", symbolSelector), gbc);
  }

  protected ViewSettings2 getGraphSettings2() {
    return getSettings();
  }

  protected GraphSettings getGraphSettings() {
    return getSettings();
  }
}
