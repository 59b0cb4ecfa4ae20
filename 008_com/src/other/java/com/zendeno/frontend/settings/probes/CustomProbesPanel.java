/*
 * Settings page for the custom probes of the current session, wrapping a CustomProbeSetsPanel.
 * reload loads the session's CustomProbeStore into it, and commit writes its elements back to that
 * store.
 */
package com.zendeno.frontend.settings.probes;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.settings.ProbePanelBase;
import com.zendeno.model.custom.CustomProbeStore;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

/**
 * @view <b>JEE &amp; Probes: Custom Probes</b>
 */
public class CustomProbesPanel extends ProbePanelBase {
    public static final String CUSTOM_KEY = "zendeno.sessions.probes.custom";

    private CustomProbeSetsPanel probeSetPanel;

    public CustomProbesPanel(ProbesSettingsPanel settings) {
        super(settings);

        createPanel();
        layoutPanel();
        initListeners();
    }

    private void createPanel() {
        probeSetPanel = new CustomProbeSetsPanel(this);
    }

    private void layoutPanel() {
        // One filling column; the label row takes its preferred height, and the probe set panel
        // row grows to fill the rest.
        setLayout(new MigLayout("fill, insets 0",
                "[fill]", "[pref]rel[grow,fill]"));

        add(new JLabel(
            "Custom probes defined for the current session:"),
            "wrap");
        add(probeSetPanel);

        GuiHelper.enableHelp(this, CUSTOM_KEY);
    }

    private void initListeners() {

    }

    @Override
    protected boolean commit() {
        // Replaces the store's probes with the panel's current elements and always reports
        // success.
        getSettingsPanel().getSession().getCustomProbeStore().setProbes(probeSetPanel.getElements());

        return true;
    }

    @Override
    protected void reload() {
        super.reload();

        CustomProbeStore p = getSettingsPanel().getSession().getCustomProbeStore();

        probeSetPanel.setElements(p.getProbes());
    }
}
