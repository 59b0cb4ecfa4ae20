/*
 * Builds the filter settings dialog with three tabs, for defining class filters, exceptional
 * methods and ignored methods, each tab panel receiving this dialog as its settings page. The
 * define tab can also be reached by DEFINE_KEY; other keys go to the inherited lookup.
 */
package com.zendeno.frontend.filters;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.PagePanel;
import com.zendeno.frontend.settings.ProfilingSettingsDialog;
import com.zendeno.frontend.window.BaseFrame;

/**
 * Dialog for configuring filters
 *
 */
public class FilterSettingsPanel extends ProfilingSettingsDialog {

  private static final String SETTINGS_KEY = "zendeno.sessions.filters.settings";
  public static final String DEFINE_KEY = "define";

  private DefineFiltersPanel defineFilters;
  private ExceptionalFilterPanel exceptionalFilters;
  private IgnoredFilterPanel ignoredFilters;

  public FilterSettingsPanel(AppDialog owner, BaseFrame frame) {
    super(owner, frame);
    buildDialog();
  }

  @Override
  protected String getHelpKey() {
    return SETTINGS_KEY;
  }

  @Override
  protected String getDialogTitle2() {
    return "Filter Settings";
  }

  @Override
  protected void layoutContent() {
    super.layoutContent();

    // Kept in fields so getDefineFilters and findTabByKey can reach the panels after layout.
    defineFilters = new DefineFiltersPanel(this);
    exceptionalFilters = new ExceptionalFilterPanel(this);
    ignoredFilters = new IgnoredFilterPanel(this);

    addTab("Define Filters", defineFilters);
    addTab("Exceptional methods", exceptionalFilters);
    addTab("Ignored methods", ignoredFilters);
  }

  public DefineFiltersPanel getDefineFilters() {
    return defineFilters;
  }

  @Override
  protected PagePanel findTabByKey(String key) {
    // Checked before the inherited lookup, so this key always maps to the define panel.
    if (DEFINE_KEY.equals(key)) return defineFilters;
    return super.findTabByKey(key);
  }
}
