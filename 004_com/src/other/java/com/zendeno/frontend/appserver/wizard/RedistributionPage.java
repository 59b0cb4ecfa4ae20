/*
 * Informational page with no input. It explains that the wizard produces a start script plus a
 * directory of files that can be redistributed, and that the script runs the application in
 * offline profiling mode. createPanel builds a single growing label from the localized explanation
 * followed by the shared offline-profiling note from OfflineProfilingPanel.
 */
package com.zendeno.frontend.appserver.wizard;

import com.welneria.framework.gui.MultiLineLabel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.appserver.WizardContext;
import com.zendeno.frontend.appserver.WizardPage;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Page that explains the possibilities for profiling on a redistributable server.
 */
public class RedistributionPage extends WizardPage {
    private static final String CLASS_NAME = RedistributionPage.class.getName();

    public RedistributionPage(WizardContext wizardContext) {
        super(wizardContext, CLASS_NAME);
        initPage();
    }

    @Override
    public String getIndexLabel() {
        return FrontendMessages.getMessage("redistribution.index.label");
    }

    @Override
    public JPanel createPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]"));
        // The explicit space separates the two texts, since the default explanation ends with
        // "mode." and no trailing whitespace.
        panel.add(new MultiLineLabel(FrontendMessages.getText("integration.redist.info",
                "The wizard generates a start script as well as a directory that contains all necessary " +
                "files to profile your deployed application. These files can be redistributed without any " +
                "restriction.\n\nThe start script starts the application in offline profiling mode.") +
                " " + OfflineProfilingPanel.OFFLINE_INFO
        ), "growx");

        return panel;
    }

    @Override
    protected String getDescription() {
        return FrontendMessages.getMessage("redistribution.explained.label");
    }
}
