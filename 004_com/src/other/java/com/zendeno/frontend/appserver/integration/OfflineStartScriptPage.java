/*
 * Builds a start script for offline profiling. An extra offline panel follows the session chooser.
 * The agent argument is marked offline and tied to the chosen session's id and the global config
 * file. prepareSession returns null, so no separate session is built and profilingOptions receives
 * null.
 */
package com.zendeno.frontend.appserver.integration;

import com.zendeno.config.ConfigManager;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.SessionUtils;
import com.zendeno.frontend.appserver.WizardContext;
import com.zendeno.frontend.appserver.WizardPage;
import com.zendeno.frontend.appserver.wizard.OfflineProfilingPanel;

import javax.swing.text.DefaultStyledDocument;

public class OfflineStartScriptPage extends AbstractStartScriptPage {
    private OfflineProfilingPanel offlinePanel;

    public OfflineStartScriptPage(String name) {
        super(name);
    }

    @Override
    public void initialize(WizardContext context) {
        super.initialize(context);
        offlinePanel = new OfflineProfilingPanel(context);
        steps = new WizardPage[]{
                sessionChooser, offlinePanel, outputDirChooser, scriptEditor, profilingOptions
        };
    }

    @Override
    protected void patchJvmArgs(String[] jvmArgs, SessionUtils.StartCommandOptions options) {
        // Only the first agent argument is changed; for session id 5, -agentpath:lib.so=opts
        // becomes -agentpath:lib.so=opts,offline,id=5,config=<config file>.
        for (int i=0; i<jvmArgs.length; i++) {
            if (jvmArgs[i].startsWith("-Xrunjprofiler") || jvmArgs[i].startsWith("-agentpath")) {
                jvmArgs[i] += ",offline,id=" + session.getId() + ",config=" + ConfigManager.getInstance().getConfigFile();
                break;
            }
        }
    }

    @Override
    protected void countTrailingNewlines(DefaultStyledDocument doc) {
        appendHtml(doc, FrontendMessages.buildHtml("appserver.start.script.offline.notice",
                "<p>For offline profiling, a start script named <b>{0,comment:file path}</b> " +
                " will be created in the output directory. " +
                "Use this start script to start offline profiling.</p>").
                format(startScript.getName()));
    }

    @Override
    protected String getSessionTypeName() {
        return "application to offline";
    }

    @Override
    protected String getBinPath() {
        // Same prefix as the redistribution variant, so both name their scripts
        // start_session_offline_<id> plus the suffix.
        return "start_session_offline_";
    }

    @Override
    protected SessionConfig prepareSession(SessionConfig session) {
        return null;
    }
}
