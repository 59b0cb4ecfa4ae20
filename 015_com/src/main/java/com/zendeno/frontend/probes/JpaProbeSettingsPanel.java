/*
 * Extends the shared probe config panel with a row of checkboxes that choose which JPA providers
 * the probe handles: Hibernate 3, Hibernate 4 and 5, EclipseLink and OpenJPA. Each checkbox maps
 * to one boolean in the probe's JpaProbeConfiguration, read in loadSettings and written in
 * saveSettings.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.SizeConstants;
import com.zendeno.agent.probe.hibernate.JpaProbeConfiguration;
import com.zendeno.core.Probe;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JpaProbeSettingsPanel extends ProbeConfigPanel
{
    private JCheckBox hibernate3Box;
    private JCheckBox hibernate4Box;

    private JCheckBox eclipseLinkBox;
    private JCheckBox openJpaBox;

    public JpaProbeSettingsPanel(Probe probe, ProbeConfigView ctx)
    {
        super(probe, ctx);
    }

    @Override
    protected void initComponents()
    {
        super.initComponents();

        hibernate3Box = registerComponent(new JCheckBox("Hibernate 3.x"));
        hibernate4Box = registerComponent(new JCheckBox("Hibernate 4.x/5.x"));
        eclipseLinkBox = registerComponent(new JCheckBox("eclipselink 2.3+"));
        openJpaBox = registerComponent(new JCheckBox("openJPA 2.1+"));
    }

    @Override
    protected JComponent buildPanel()
    {
        final JPanel panel = (JPanel) super.buildPanel();

        // The label starts a new indented row, and the open split keeps that cell going, so the
        // four checkboxes added without constraints line up after the label.
        panel.add(registerComponent(new JLabel("Providers: ")), getNewlineConstraints() + ", split, gapleft " + SizeConstants.INDENT);
        // enableWithProbe returns the component it is given, so it can wrap the argument passed to
        // add.
        panel.add(enableWithProbe(hibernate3Box));
        panel.add(enableWithProbe(hibernate4Box));
        panel.add(enableWithProbe(eclipseLinkBox));
        panel.add(enableWithProbe(openJpaBox));

        return panel;
    }

    @Override
    protected void loadSettings()
    {
        super.loadSettings();

        // getSettings casts on every call, so a probe whose settings are not JpaProbeConfiguration
        // fails here with ClassCastException.
        hibernate3Box.setSelected(getSettings().isHibernate3());
        hibernate4Box.setSelected(getSettings().isHibernate4());
        eclipseLinkBox.setSelected(getSettings().isEclipseLink());
        openJpaBox.setSelected(getSettings().isOpenJpa());
    }

    @Override
    public void saveSettings()
    {
        super.saveSettings();

        final JpaProbeConfiguration settings = getSettings();

        // Each provider is recorded against its stored value before the setter replaces that
        // value, so recordChange sees both the old and the new value.
        getSettingsUpdater().recordChange(hibernate3Box.isSelected(), settings.isHibernate3());
        settings.setHibernate3(hibernate3Box.isSelected());

        getSettingsUpdater().recordChange(hibernate4Box.isSelected(), settings.isHibernate4());
        settings.setHibernate4(hibernate4Box.isSelected());

        getSettingsUpdater().recordChange(eclipseLinkBox.isSelected(), settings.isEclipseLink());
        settings.setEclipseLink(eclipseLinkBox.isSelected());

        getSettingsUpdater().recordChange(openJpaBox.isSelected(), settings.isOpenJpa());
        settings.setOpenJpa(openJpaBox.isSelected());
    }

    private JpaProbeConfiguration getSettings()
    {
        return (JpaProbeConfiguration) getProbe().getSettings();
    }
}
