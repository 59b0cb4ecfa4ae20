/*
 * Wizard screen that only explains how the generated start script and its files can be
 * redistributed; it collects no input. Its own text is followed by the shared offline profiling
 * text from OfflineSessionPage, since the generated script starts the application in offline mode.
 */
package com.zendeno.frontend.integration;

import com.welneria.framework.gui.MultiLineLabel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.wizard.SetupWizard;
import com.zendeno.frontend.wizard.WizardScreen;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class RedistSessionPage extends WizardScreen {
    private static final String className = RedistSessionPage.class.getName();

    public RedistSessionPage(SetupWizard setupWizard) {
        super(setupWizard, className);
        setupScreen();
    }

    @Override
    public String getScreenName() {
        return FrontendMessages.getMessage("redistribution.index.label");
    }

    @Override
    public JPanel buildPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]"));
        // The two texts are joined by a single space, so the offline explanation continues the
        // last paragraph instead of starting a new one.
        panel.add(new MultiLineLabel(FrontendMessages.getText("integration.redist.info",
                "The wizard generates a start script as well as a directory that contains all necessary files " +
                "to profile your deployed application. These files can be redistributed without any restriction.\n\n" +
                "The start script starts the application in offline profiling mode.") + " " + OfflineSessionPage.offlineInfo),
            "growx");
        return panel;
    }

    @Override
    protected String getQuestion() {
        return FrontendMessages.getMessage("redistribution.explained.label");
    }
}
