/*
 * Builds the probe settings dialog for one ConfigCategory. When the category has probes, it shows
 * two tabs, built-in probes and custom probes. Otherwise tabs are hidden and the built-in panel
 * alone fills the single content panel. findTabByKey lets callers reach the built-in panel by
 * BUILT_IN_KEY.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.PagePanel;
import com.zendeno.settings.ConfigCategory;
import com.zendeno.frontend.settings.ProfilingSettingsDialog;
import com.zendeno.frontend.window.BaseFrame;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * A page for configuring probe settings. Shows a list of built-in probes and an optional custom probes panel.
 */
public class ProbesPage extends ProfilingSettingsDialog {

  private ProbeSetPanel builtInPanel;
  private CustomProbesPanel customPanel;
  public static final String BUILT_IN_KEY = "builtIn";
  private ConfigCategory probeConfig;

  public ProbesPage(AppDialog dlg, BaseFrame frame, ConfigCategory probeConfig) {
    super(dlg, frame);
    // layoutContent and getHelpKey read this field; it is stored before buildDialog is called.
    this.probeConfig = probeConfig;
    setTabsShown(probeConfig.isProbes());
    buildDialog();
  }

  public ConfigCategory getProbeConfig() {
    return probeConfig;
  }

  public ProbeSetPanel getBuiltInPanel() {
    return builtInPanel;
  }

  @Override
  protected String getHelpKey() {
    return probeConfig.getId();
  }

  @Override
  protected String getDialogTitle2() {
    return "JEE & Probes";
  }

  @Override
  protected void layoutContent() {
    super.layoutContent();
    builtInPanel = new ProbeSetPanel(this);
    addTab("Built-In Probes", builtInPanel);
    // customPanel stays null when the category has no probes.
    if (probeConfig.isProbes()) {
      customPanel = new CustomProbesPanel(this);
      addTab("Custom Probes", customPanel);
    } else {
      JPanel singlePanel = getSinglePanel();
      singlePanel.setLayout(new BorderLayout());
      singlePanel.add(builtInPanel, BorderLayout.CENTER);
    }
    getContent().setName("probeSettings");
  }

  @Override
  protected PagePanel findTabByKey(String key) {
    // The built-in key is answered here; any other key goes to the superclass lookup.
    if (BUILT_IN_KEY.equals(key)) {
      return builtInPanel;
    }
    return super.findTabByKey(key);
  }

}
