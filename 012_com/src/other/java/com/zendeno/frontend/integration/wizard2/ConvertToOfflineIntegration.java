/*
 * Turns a chosen local session into a start script for offline profiling, written to an output
 * directory. It drops the startup-mode page, uses its own page order, and overrides methods that
 * supply the offline agent options, preview text, type label and file name prefix.
 */
package com.zendeno.frontend.integration.wizard2;

import com.zendeno.frontend.core.AppServices;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.integration.appserver.IntegrationItem;
import com.zendeno.frontend.integration.appserver.WizardDialog;
import com.zendeno.frontend.integration.wizard.DocumentStyles;
import com.zendeno.frontend.integration.wizard.OfflineProfilingPage;

import javax.swing.text.DefaultStyledDocument;

public class ConvertToOfflineIntegration extends ScriptFileSession {
    private OfflineProfilingPage offlineHelper;

    public ConvertToOfflineIntegration(String typeName) {
        super(typeName);
    }

    public void initialize(WizardDialog context) {
        super.initialize(context);
        offlineHelper = new OfflineProfilingPage(context);
        startupMode = null;
        items = new IntegrationItem[] {sessionSelector, offlineHelper, outputDirChooser, previewPage, sessionSettings};
    }

    /**
     * Edits the array in place and changes only the first argument starting with either agent
     * prefix. Example: "-agentlib:x=p" becomes "-agentlib:x=p,offline,id=7,config=<path>"; without
     * a match the array is unchanged.
     */
    protected void adjustArguments(String[] arguments) {
        for (int i = 0; i < arguments.length; i++) {
            String arg = arguments[i];
            if (arg.startsWith("-Xrunjprofiler") || arg.startsWith("-agentlib")) {
                arguments[i] = arg + ",offline,id=" + localSession.getId() + ",config=" + AppServices.getInstance().getConfigPath();
                return;
            }
        }
    }

    protected void appendScriptDescription(DefaultStyledDocument document) {
        appendText(document, "\n\nFor offline profiling, a start script named ", DocumentStyles.PLAIN_STYLE);
        appendText(document, scriptFile.getName(), DocumentStyles.BOLD_STYLE);
        appendText(document, " will be created in the output directory. Use this start script to start offline profiling.", DocumentStyles.PLAIN_STYLE);
    }

    protected String getSessionTypeName() {
        return "local to offline";
    }

    protected String getFileNamePrefix() {
        return "start_session_offline_";
    }

    protected SessionConfig2 getTemplateSession() {
        return null;
    }
}
