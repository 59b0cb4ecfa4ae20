/*
 * Writes an offline-profiling start script that points the agent at this installation's config
 * file by absolute path, so the script only works where that file exists. It uses the base page
 * flow with an OfflineProfilingStep after the session chooser. applyAgentOptions appends offline
 * mode, session id and config file to the agent argument. resolveBinDir returns null, so the
 * command step receives no launch session.
 */
package com.zendeno.frontend.startscript;

import com.zendeno.frontend.ProfilingSetup;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;
import com.zendeno.frontend.integration.console.OfflineProfilingStep;
import com.zendeno.frontend.integration.console.SummaryStep;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.Session;

import javax.swing.text.DefaultStyledDocument;

public class OfflineSessionPage extends SessionScriptPage {
    private OfflineProfilingStep offlineOptions;

    public OfflineSessionPage(String id) {
        super(id);
    }

    @Override
    public void setWizard(WizardContext wizardContext) {
        super.setWizard(wizardContext);
        offlineOptions = new OfflineProfilingStep(wizardContext);
        subTypes = new WizardPage[] {
                sessionChooser,
                offlineOptions,
                outputDirChooser,
                documentStyles,
                commandStep
        };
    }

    @Override
    protected void applyAgentOptions(String[] launchCommand, ProfilingSetup profilingSteup) {
        for (int i = 0; i < launchCommand.length; i++) {
            String s = launchCommand[i];
            if (s.startsWith("-Xrunjprofiler") || s.startsWith("-agentpath")) {
                launchCommand[i] = s + ",offline,id=" + session.getId() + ",config=" + ConfigStore.getInstance().getConfigFile();
                // Only the first agent argument is changed; any later one is left as it was.
                break;
            }
        }
    }

    @Override
    protected void describeLocalConfigCopy(DefaultStyledDocument doc) {
        appendText(doc, "\n\nFor offline profiling, a start script named ", SummaryStep.PLAIN_STYLE);
        appendText(doc, startScript.getName(), SummaryStep.BOLD_STYLE);
        appendText(doc, " will be created in the output directory." +
                " Use this start script to start offline profiling.", SummaryStep.PLAIN_STYLE);
    }

    @Override
    protected String targetDescription() {
        return "application to offline";
    }

    @Override
    protected String resolveAgentPath() {
        // The session id and extension follow, e.g. start_session_offline_5.sh on Unix for session
        // 5.
        return "start_session_offline_";
    }

    @Override
    protected Session resolveBinDir() {
        return null;
    }    
}
