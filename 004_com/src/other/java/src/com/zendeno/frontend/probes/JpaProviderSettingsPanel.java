/*
 * Extends the common probe editor panel with four checkboxes that choose which JPA providers are
 * enabled, stored as booleans on the JpaSettings held by the probe holder. createComponents builds
 * the boxes, createPanel places them on one row after a label, loadSettings copies the stored
 * flags into them and saveSettings writes them back. Each override calls its superclass version
 * first, so the shared controls are handled before the provider ones. createComponents has to run
 * before createPanel and loadSettings because both read the fields it assigns.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.UiConstants;
import com.zendeno.agent.probe.config.jpa.JpaSettings;
import com.zendeno.backend.ProbeType;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JpaProviderSettingsPanel extends ProbeEditorPanel {

    private JCheckBox hibernate3CheckBox;
    private JCheckBox hibernate4CheckBox;
    private JCheckBox eclipseLinkCheckBox;
    private JCheckBox openJpaCheckBox;


    public JpaProviderSettingsPanel(ProbeType probeType, ProbeTable table) {
        super(probeType, table);
    }


    @Override
    protected void createComponents() {
        super.createComponents();

        hibernate3CheckBox = addComponent(new JCheckBox("Hibernate 3.x"));
        hibernate4CheckBox = addComponent(new JCheckBox("Hibernate 4.x/5.x"));
        eclipseLinkCheckBox = addComponent(new JCheckBox("eclipselink 2.3+"));
        openJpaCheckBox = addComponent(new JCheckBox("openJPA 2.1+"));
    }


    @Override
    protected JComponent createPanel() {
        JPanel panel = (JPanel) super.createPanel();

        // The label takes the row constraints plus split, so the checkboxes added after it without
        // constraints share its cell. The whole row is indented by INDENT_OFFSET.
        panel.add(addComponent(new JLabel(FrontendMessages.getMessage("providers.label"))), getRowConstraints() + ", split, gapright unrel, gapleft " + UiConstants.INDENT_OFFSET);
        panel.add(bindToCheckBox(hibernate3CheckBox));
        panel.add(bindToCheckBox(hibernate4CheckBox));
        panel.add(bindToCheckBox(eclipseLinkCheckBox));
        panel.add(bindToCheckBox(openJpaCheckBox));

        return panel;
    }


    @Override
    protected void loadSettings() {
        super.loadSettings();

        hibernate3CheckBox.setSelected(getJpaSettings().isHibernate3());
        hibernate4CheckBox.setSelected(getJpaSettings().isHibernate4());
        eclipseLinkCheckBox.setSelected(getJpaSettings().isEclipseLink());
        openJpaCheckBox.setSelected(getJpaSettings().isOpenJpa());
    }


    @Override
    public void saveSettings() {
        super.saveSettings();

        JpaSettings settings = getJpaSettings();

        // Each setOptionValue call comes before its matching setter, so its second argument is
        // still the value stored before this save. Swapping a pair of lines would pass the new
        // value twice.
        getProbesView().setOptionValue(hibernate3CheckBox.isSelected(), settings.isHibernate3());
        settings.setHibernate3(hibernate3CheckBox.isSelected());
        getProbesView().setOptionValue(hibernate4CheckBox.isSelected(), settings.isHibernate4());
        settings.setHibernate4(hibernate4CheckBox.isSelected());
        getProbesView().setOptionValue(eclipseLinkCheckBox.isSelected(), settings.isEclipseLink());
        settings.setEclipseLink(eclipseLinkCheckBox.isSelected());
        getProbesView().setOptionValue(openJpaCheckBox.isSelected(), settings.isOpenJpa());
        settings.setOpenJpa(openJpaCheckBox.isSelected());
    }

    private JpaSettings getJpaSettings() {
        // The holder's config is cast to JpaSettings. For this panel's probe type it must hold
        // JpaSettings, otherwise a ClassCastException is thrown.
        return (JpaSettings) getProbeHolder().getConfig();
    }

}
