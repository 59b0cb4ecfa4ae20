/*
 * Builds a start script that launches a chosen session's application for offline profiling. It
 * reuses the SessionScriptPage flow, adds an offline session step before the output directory and
 * leaves out the port and options screens. It extends the first agent option so the agent runs
 * offline with the session's id and the frontend's config file. No new session is created, so the
 * finish screen receives a null result.
 */
package com.zendeno.frontend.appserver.wizard;

import com.zendeno.config.AgentConfig;
import com.zendeno.config.ConfigManager;
import com.zendeno.frontend.StartCommandBuilder;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.wizard.SetupWizard;
import com.zendeno.frontend.wizard.WizardScreen;
import com.zendeno.frontend.integration.OfflineSessionPage;

import javax.swing.text.DefaultStyledDocument;

public class OfflineScriptPage extends SessionScriptPage {
    private OfflineSessionPage offlinePage;

    public OfflineScriptPage(String title) {
        super(title);
    }

    @Override
    public void initScreens(SetupWizard wizard) {
        super.initScreens(wizard);
        offlinePage = new OfflineSessionPage(wizard);
        screens = new WizardScreen[]{remoteSession, offlinePage, outputDirPage, summaryScreen, finishScreen};
    }

    @Override
    protected void adjustCommandLine(String[] commandLine, StartCommandBuilder.ScriptContext ctx) {
        for (int i = 0; i < commandLine.length; i++) {
            if (commandLine[i].startsWith("-Xrunjprofiler") || commandLine[i].startsWith("-agentpath")) {
                // Only the first agent option is extended: for session id 7 it gains
                // ",offline,id=7,config=" followed by the frontend config file's path, so the
                // script depends on that file staying where it is.
                commandLine[i] += ",offline,id=" + session.getId() + ",config=" + ConfigManager.getInstance().getConfigFile();
                break;
            }
        }
    }

    @Override
    protected void appendScriptNotice(DefaultStyledDocument doc) {
        appendHtml(doc, FrontendMessages.buildHtml("appserver.start.script.offline.notice", "<p>For offline profiling, a start script named <b>{0,comment:file path}</b> " +
                " will be created in the output directory. Use this start script to start offline profiling.</p>")
                                    .format(startScriptFile.getName()));
    }

    @Override
    protected String getConverterName() {
        return "application to offline";
    }

    @Override
    protected String getScriptPrefix() {
        return "start_session_offline_";
    }

    @Override
    protected AgentConfig createTargetSession(AgentConfig session) {
        return null;
    }
}
