/*
 * Edits which of four JPA providers the probe covers, with one checkbox each. initRenderer creates
 * the boxes and createPanel lines them up after a label. ensureBuilt loads them from the probe's
 * JpaSettings, and commit writes them back.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.ThemeColors;
import com.zendeno.agent.probe.settings.jpa.JpaSettings;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.settings.Probe2;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JpaProviderPanel extends ProbePanel {
  private JCheckBox hibernate3CheckBox;
  private JCheckBox hibernate4CheckBox;
  private JCheckBox eclipseLinkCheckBox;
  private JCheckBox openJpaCheckBox;

  public JpaProviderPanel(Probe2 probe, ProbeTableView table) {
    super(probe, table);
  }

  @Override
  protected void initRenderer() {
    super.initRenderer();

    hibernate3CheckBox = registerComponent(new JCheckBox("Hibernate 3.x"));
    hibernate4CheckBox = registerComponent(new JCheckBox("Hibernate 4.x/5.x"));
    eclipseLinkCheckBox = registerComponent(new JCheckBox("eclipselink 2.3+"));
    openJpaCheckBox = registerComponent(new JCheckBox("openJPA 2.1+"));
  }

  @Override
  protected JComponent createPanel() {
    JPanel pnl = ( JPanel)super.createPanel();

    // The label starts a new split row, so the four checkboxes added below without constraints
    // follow it on that row.
    pnl.add(registerComponent(new JLabel(FrontendMessages.getMessage("providers.label"))), "newline, split, gapright unrel, gapleft " + ThemeColors.INDENT);
    pnl.add(bindEnabledState(hibernate3CheckBox));
    pnl.add(bindEnabledState(hibernate4CheckBox));
    pnl.add(bindEnabledState(eclipseLinkCheckBox));
    pnl.add(bindEnabledState(openJpaCheckBox));

    return pnl;
  }

  @Override
  protected void ensureBuilt() {
    super.ensureBuilt();

    hibernate3CheckBox.setSelected(getSettings().isHibernate3());
    hibernate4CheckBox.setSelected(getSettings().isHibernate4());
    eclipseLinkCheckBox.setSelected(getSettings().isEclipseLink());
    openJpaCheckBox.setSelected(getSettings().isOpenJpa());
  }

  @Override
  public void commit() {
    super.commit();
    JpaSettings jpaSettings = getSettings();

    // Each recordChange gets the box state and the value still stored, so it must come before its
    // setter; after the setter the old value would be gone. Example: box ticked and stored false
    // gives recordChange(true, false), then setHibernate3(true).
    getSettingsModel().recordChange(hibernate3CheckBox.isSelected(), jpaSettings.isHibernate3());
    jpaSettings.setHibernate3(hibernate3CheckBox.isSelected());
    getSettingsModel().recordChange(hibernate4CheckBox.isSelected(), jpaSettings.isHibernate4());
    jpaSettings.setHibernate4(hibernate4CheckBox.isSelected());
    getSettingsModel().recordChange(eclipseLinkCheckBox.isSelected(), jpaSettings.isEclipseLink());
    jpaSettings.setEclipseLink(eclipseLinkCheckBox.isSelected());
    getSettingsModel().recordChange(openJpaCheckBox.isSelected(), jpaSettings.isOpenJpa());
    jpaSettings.setOpenJpa(openJpaCheckBox.isSelected());
  }

  private JpaSettings getSettings() {
    // A probe whose settings are not JpaSettings would raise ClassCastException here.
    return (JpaSettings) getProbe().getProbeSettings();
  }
}
