/*
 * Settings panel for the JDBC probe that adds a resolve-parameters checkbox below the common
 * options. update fills the box from the item's ProbeSettings, and reset records the old and new
 * value and then writes the box state back.
 */
package com.zendeno.frontend.settings.probes;

import com.sylanex.widgets.ScreenUtils;
import com.zendeno.agent.probe.hooks.ProbeSettings;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class JdbcConfigPanel extends ProbeConfigPanel {
    private JCheckBox resolveParamsBox;

    public JdbcConfigPanel(ProbeConfigView owner) {
        super(owner);
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        // Created after super.initRenderer() so the base checkboxes exist first; registered like
        // the base boxes.
        resolveParamsBox = register(new JCheckBox("Resolve parameters of prepared statements"));
    }

    @Override
    protected JComponent createBody() {
        JPanel panel = (JPanel) super.createBody();
        panel.add(attach(resolveParamsBox), "newline 0, spanx, gapleft " + ScreenUtils.GAP);
        return panel;
    }

    @Override
    protected void update() {
        super.update();
        resolveParamsBox.setSelected(getProbeSettings().isResolveParameters());
    }

    @Override
    public void reset() {
        super.reset();
        ProbeSettings settings = getProbeSettings();
        // The change is recorded before the setter runs; afterwards the stored value would already
        // equal the box state.
        getProbesPanel().recordChange(resolveParamsBox.isSelected(), settings.isResolveParameters());
        settings.setResolveParameters(resolveParamsBox.isSelected());
    }

    private ProbeSettings getProbeSettings() {
        return (ProbeSettings) getItem().getConfiguration();
    }
}
