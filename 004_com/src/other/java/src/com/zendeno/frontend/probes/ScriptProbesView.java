/*
 * Shows a settings page with the script probe sets for the current session: a label above a
 * ScriptProbeSetsPanel that fills the remaining space. The selected sets move between that panel
 * and the host's session configuration. loadSessionProbes copies the session's sets into the
 * panel, and isNewSession writes the panel's selection back before answering.
 */
package com.zendeno.frontend.probes;

import com.zendeno.backend.script.ScriptProbeSettings;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.settings.SettingsHost;
import com.zendeno.frontend.settings.SettingsPanel;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class ScriptProbesView extends SettingsPanel {

    /**
     * The editor and the chooser panel return this as their config key, and layoutView registers
     * this view under it with the UI settings.
     */
    public static final String CONFIG_KEY = "zendeno.customProbes.scriptProbes";
    public static final String TITLE = FrontendMessages.getMessage("script.probes.view.title");

    private ScriptProbeSetsPanel probeSetsPanel;

    public ScriptProbesView(SettingsHost host) {
        super(host);

        createProbeSetsPanel();
        layoutView();
        initListeners();
    }


    @Override
    public String getTitle() {
        return TITLE;
    }


    private void createProbeSetsPanel() {
        probeSetsPanel = new ScriptProbeSetsPanel(this);
    }


    private void layoutView() {
        // The layout has one fill column. The label row takes its preferred height, and the panel
        // row grows to fill the rest.
        setLayout(new MigLayout("fill, insets 0", "[fill]", "[pref]rel[grow,fill]"));
        add(new JLabel(FrontendMessages.getMessage("script.probes.in.current.session.label")), "wrap");
        add(probeSetsPanel);

        FrontendUi.getUiSettings().registerListener(this, CONFIG_KEY);
    }


    private void initListeners() {
    }


    @Override
    protected boolean isNewSession() {
        // The selection is written into the session configuration each time this is asked, and the
        // answer is always true.
        getHost().getSessionConf().getScriptProbes().setSets(probeSetsPanel.getSelectedSets());
        return true;
    }



    @Override
    public void loadSessionProbes() {
        // The base class loads its session probes first, and then this view's sets are pushed into
        // the panel.
        super.loadSessionProbes();

        ScriptProbeSettings settings = getHost().getSessionConf().getScriptProbes();

        probeSetsPanel.setSelectedSets(settings.getSets());
    }

}
