/*
 * Adds four ORM provider check boxes to the ORM probe settings, each tied to one enabled flag of
 * the probe's JpaSettings: Hibernate 3, Hibernate 4, EclipseLink 2.3 and OpenJPA 2.1. The boxes
 * are created in initCellRenderer, laid out after a caption, set from the flags in build and
 * written back in commit.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.agent.probe.hibernate.JpaSettings;
import com.zendeno.session.ProbeType;
import com.zendeno.probe.config.ProbeConfig;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel for selecting the ORM providers of an ORM probe.
 */
public class OrmProvidersPanel extends ProbeSettingsPanel {

  private JCheckBox hibernate3Box;
  private JCheckBox hibernate4Box;
  private JCheckBox eclipseLinkBox;
  private JCheckBox openJpaBox;

  public OrmProvidersPanel(ProbeType probeType, ProbeTablePanel tableModel) {
    super(probeType, tableModel);
  }

  @Override
  protected void initCellRenderer() {
    super.initCellRenderer();
    hibernate3Box = (JCheckBox)addComponent(new JCheckBox("Hibernate 3.x"));
    hibernate4Box = (JCheckBox)addComponent(new JCheckBox("Hibernate 4.x"));
    eclipseLinkBox = (JCheckBox)addComponent(new JCheckBox("eclipselink 2.3+"));
    openJpaBox = (JCheckBox)addComponent(new JCheckBox("openJPA 2.1+"));
  }

  @Override
  protected JComponent createExtraComponent() {
    JPanel extraPanel = (JPanel)super.createExtraComponent();
    // Starts a new row with no gap, indented by one check-box width; the four boxes added next
    // follow the caption.
    extraPanel.add(addComponent(new JLabel("Providers: ")), "newline 0, split, gapleft " + SwingUtils.CHECK_BOX_WIDTH);
    extraPanel.add(wrapWithLabel(hibernate3Box));
    extraPanel.add(wrapWithLabel(hibernate4Box));
    extraPanel.add(wrapWithLabel(eclipseLinkBox));
    extraPanel.add(wrapWithLabel(openJpaBox));
    return extraPanel;
  }

  @Override
  protected void build() {
    super.build();
    hibernate3Box.setSelected(getProbe().getHibernate3Enabled());
    hibernate4Box.setSelected(getProbe().getHibernate4Enabled());
    eclipseLinkBox.setSelected(getProbe().getEclipseLink23Enabled());
    openJpaBox.setSelected(getProbe().getOpenJpa21Enabled());
  }

  @Override
  public void commit() {
    super.commit();

    JpaSettings probe = getProbe();
    // Each flag is reported to the parent panel before its setter runs, so the check compares the
    // new state with the stored one. The four pairs are independent, so any combination, including
    // none, can be saved.
    getParentPanel().checkBooleanChanged(hibernate3Box.isSelected(), probe.getHibernate3Enabled());
    probe.setHibernate3Enabled(hibernate3Box.isSelected());
    getParentPanel().checkBooleanChanged(hibernate4Box.isSelected(), probe.getHibernate4Enabled());
    probe.setHibernate4Enabled(hibernate4Box.isSelected());
    getParentPanel().checkBooleanChanged(eclipseLinkBox.isSelected(), probe.getEclipseLink23Enabled());
    probe.setEclipseLink23Enabled(eclipseLinkBox.isSelected());
    getParentPanel().checkBooleanChanged(openJpaBox.isSelected(), probe.getOpenJpa21Enabled());
    probe.setOpenJpa21Enabled(openJpaBox.isSelected());
  }

  /**
   * Casts the probe definition of this panel's ProbeConfig; a definition of another type throws
   * ClassCastException here.
   */
  private JpaSettings getProbe() {
    return (JpaSettings)((ProbeConfig)getConfig()).getProbeDefinition();
  }

}
