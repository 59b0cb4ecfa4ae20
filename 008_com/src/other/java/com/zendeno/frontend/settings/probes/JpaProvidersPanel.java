/*
 * Options page of the JPA probe with one checkbox per supported provider. createComponents creates
 * and registers the four boxes, and createContent lays them out in one indented row after a
 * "Providers:" label. readSettings copies the flags from JpaSettings, and saveSettings reports
 * each change to the built-in probes panel before writing it.
 */
package com.zendeno.frontend.settings.probes;

import com.zendeno.agent.probe.hooks.JpaSettings;
import com.welneria.framework.gui.SizeConstants;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * @view <b>JEE &amp; Probes: JPA Probe, page Providers</b>
 */
public class JpaProvidersPanel extends ProbeOptionsPanel {
    private JCheckBox hibernate3Box;
    private JCheckBox hibernate4Box;
    private JCheckBox eclipseLinkBox;
    private JCheckBox openJpaBox;

    public JpaProvidersPanel(ProbeListPanel parent) {
        super(parent);
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        hibernate3Box = register(new JCheckBox("Hibernate 3.x"));
        hibernate4Box = register(new JCheckBox("Hibernate 4.x"));
        eclipseLinkBox = register(new JCheckBox("eclipselink 2.3+"));
        openJpaBox = register(new JCheckBox("openJPA 2.1+"));
    }

    @Override
    protected JComponent createContent() {
        JPanel p = (JPanel) super.createContent();

        // "split" keeps the label and all four boxes in one cell of the base layout, indented by
        // one INDENT.
        p.add(register(new JLabel("Providers: ")),
            "newline 0, split, gapleft " + SizeConstants.INDENT);
        p.add(decorate(hibernate3Box));
        p.add(decorate(hibernate4Box));
        p.add(decorate(eclipseLinkBox));
        p.add(decorate(openJpaBox));

        return p;
    }

    @Override
    protected void readSettings() {
        super.readSettings();

        // getSettings is called once per box, and each call casts the probe config's settings
        // again.
        hibernate3Box.setSelected(getSettings().isHibernate3());
        hibernate4Box.setSelected(getSettings().isHibernate4());
        eclipseLinkBox.setSelected(getSettings().isEclipseLink());
        openJpaBox.setSelected(getSettings().isOpenJpa());
    }

    @Override
    public void saveSettings() {
        super.saveSettings();

        JpaSettings p = getSettings();
        // Each change is tracked with the new box state and the still-stored value, so each
        // trackBooleanChange must run before its setter. For example, a Hibernate 3 box turned on
        // while the stored value is false is tracked as (true, false).
        getBuiltInPanel().trackBooleanChange(hibernate3Box.isSelected(),
            p.isHibernate3());
        p.setHibernate3(hibernate3Box.isSelected());
        getBuiltInPanel().trackBooleanChange(hibernate4Box.isSelected(),
            p.isHibernate4());
        p.setHibernate4(hibernate4Box.isSelected());
        getBuiltInPanel().trackBooleanChange(eclipseLinkBox.isSelected(), p.isEclipseLink());
        p.setEclipseLink(eclipseLinkBox.isSelected());
        getBuiltInPanel().trackBooleanChange(openJpaBox.isSelected(), p.isOpenJpa());
        p.setOpenJpa(openJpaBox.isSelected());
    }

    /**
     * Assumes the probe config holds JpaSettings; any other type throws ClassCastException at the
     * cast.
     */
    private JpaSettings getSettings() {
        return (JpaSettings) getProbeConfig().getSettings();
    }
}
