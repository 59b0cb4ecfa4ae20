/*
 * Shows the session's custom probes in a CustomProbeListPanel under a caption. onReset copies the
 * entries of the session's CustomProbeSet into the list, and computeEnabled writes the list's
 * items back into the same set before returning true.
 */
package com.zendeno.frontend.probes;

import com.zendeno.probe.CustomProbeSet;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.settings.AbstractOptionPanel;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

/**
 * A panel for displaying an overview of the custom probes defined in the session.
 */
public class CustomProbesPanel extends AbstractOptionPanel {

  private CustomProbeListPanel listPanel;

  /**
   * Used here as the help key and by CustomProbeEditor as its sidebar key.
   */
  public static final String CUSTOM_PROBES_KEY = "zendeno.sessions.probes.custom";

  public CustomProbesPanel(ProbesPage probesPage) {
    super(probesPage);
    // The list panel has to exist before initLayout adds it.
    initListPanel();
    initLayout();
    initExtras();
  }

  private void initListPanel() {
    listPanel = new CustomProbeListPanel(this);
  }

  private void initLayout() {
    setLayout(new MigLayout("fill, insets 0", "[fill]", "[pref]rel[grow,fill]"));
    add(new JLabel("Custom probes defined for the current session:"), "wrap");
    add(listPanel);
    FrontendUtil.enableHelp(this, CUSTOM_PROBES_KEY);
  }

  private void initExtras() {

  }

  @Override
  protected boolean computeEnabled() {
    getSettingsPage().getSession2().getCustomProbes().setEntries(listPanel.getItems());
    return true;
  }

  @Override
  protected void onReset() {
    super.onReset();
    CustomProbeSet probeSet = getSettingsPage().getSession2().getCustomProbes();
    listPanel.setItems(probeSet.getEntries());
  }

}
