/*
 * Adds a difference sort order panel to the size settings dialog. It fixes the measure settings to
 * the session's misc settings, viewed as ClassMonitorViewSettings. That one object is both the
 * measure settings and the data source of the sort panel. The sort panel loads after and applies
 * before the size settings.
 */
package com.zendeno.frontend.settings3;

import com.zendeno.view.settings.ClassMonitorViewSettings;
import com.zendeno.view.settings.PrimaryMeasureViewSettings;
import com.zendeno.config.views.ViewSettings;
import com.zendeno.frontend.FrontendContext;

public abstract class AbstractSortSettingsPanel extends AbstractSizeSettingsPanel {

  private SortOrderPanel sortPanel;

  protected AbstractSortSettingsPanel(FrontendContext frontend) {
    super(frontend);
  }

  public ClassMonitorViewSettings getClassMonitorSettings() {
    return getSession().getMiscSettings();
  }

  @Override
  protected void loadSettings() {
    super.loadSettings();
    sortPanel.load();
  }

  @Override
  protected boolean applySettings() {
    sortPanel.apply();
    return super.applySettings();
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    // SortOrderPanel keeps this reference and reads and writes it on every load and apply.
    this.sortPanel = new SortOrderPanel(getClassMonitorSettings());
  }

  @Override
  protected void layoutComponents() {
    super.layoutComponents();
    // Appended after the size scale group and the class filter.
    getContentPanel().add(sortPanel);
  }

  @Override
  public PrimaryMeasureViewSettings getMeasureSettings() {
    return getClassMonitorSettings();
  }

  @Override
  public ViewSettings getSettingsModel() {
    return getClassMonitorSettings();
  }
}
