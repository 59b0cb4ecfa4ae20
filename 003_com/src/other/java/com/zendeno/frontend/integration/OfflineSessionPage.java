/*
 * Wizard screen that only explains offline profiling: it shows a static text and collects no
 * input. The explanation is kept in a public constant so that another page can reuse the same
 * wording.
 */
package com.zendeno.frontend.integration;

import com.welneria.framework.gui.MultiLineLabel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.wizard.SetupWizard;
import com.zendeno.frontend.wizard.WizardScreen;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class OfflineSessionPage extends WizardScreen {
    /**
     * Resolved once, when the class loads. RedistSessionPage appends this same text to its own
     * explanation.
     */
    public static final String offlineInfo = FrontendMessages.getText("integration.offline.info",
            "\"Offline profiling\" means that the profiled application runs without the ZendeNo GUI. " +
            "For offline profiling, you have to use triggers or the profiling API to programmatically record and save profiling data. " +
            "Please see the help topic on offline profiling and triggers and the API documentation of ZendeNo for more information.");

    private static final String className = OfflineSessionPage.class.getName();

    public OfflineSessionPage(SetupWizard setupWizard) {
        super(setupWizard, className);
        setupScreen();
    }

    @Override
    public String getScreenName() {
        return FrontendMessages.getMessage("offline.profiling.index.label");
    }

    @Override
    public JPanel buildPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]"));
        // The shared info and the remote session warning are joined by a blank line, so the label
        // shows them as two separate paragraphs.
        panel.add(new MultiLineLabel(offlineInfo + "\n\n" +
                FrontendMessages.getText("integration.offline.remote.session.warning", "Please note that when you start the generated start script, you will not be able to connect to it with a remote session.")),
                "growx");
        return panel;
    }

    @Override
    protected String getQuestion() {
        return FrontendMessages.getMessage("offline.profiling.explained.label");
    }
}
