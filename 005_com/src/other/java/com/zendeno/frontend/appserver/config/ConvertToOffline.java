/*
 * Turns a chosen session into an offline-profiling start script. It reuses the StartScriptWizard
 * flow, with an offline options page between the session and output directory pages. It changes
 * only the agent argument and the texts: the script is named start_session_offline_ plus the
 * session key, and it refers to the config file by the path ConfigManager reports.
 */
package com.zendeno.frontend.appserver.config;

import com.zendeno.frontend.ProcessLauncher2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.agent.wizard.ConfigFileUtil;
import com.zendeno.frontend.agent.wizard.IntegrationWizard;
import com.zendeno.frontend.integration.wizard.OfflineOptionsPage;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.SessionConfig2;

import javax.swing.text.DefaultStyledDocument;

public class ConvertToOffline extends StartScriptWizard {
    private OfflineOptionsPage offlineOptions;

    public ConvertToOffline(String key) {
        super(key);
    }

    @Override
    public void setProject(IntegrationWizard wizard) {
        super.setProject(wizard);
        // The page order below is the order of components; super.setProject must run first because
        // it creates sessionChooser and outputDirChooser.
        offlineOptions = new OfflineOptionsPage(wizard);
        components = new ConfigFileUtil[]{sessionChooser, offlineOptions, outputDirChooser, textStyles,
        sessionHelper};
    }

    @Override
    protected void patchJvmArgs(String[] args, ProcessLauncher2.LaunchConfig launchConfig) {
        for (int i = 0; i < args.length; i++) {
            // Only the first agent argument is patched, because the loop returns after it:
            // -agentpath:/x/lib.so becomes -agentpath:/x/lib.so,offline,id=<key>,config=<config
            // file path>.
            if (args[i].startsWith("-Xrunjprofiler") || args[i].startsWith("-agentpath")) {
                args[i] += ",offline,id=" + session.getKey() + ",config=" + ConfigManager.getInstance().getConfigFile();
                return;
            }
        }
    }

    @Override
    protected void countTrailingNewlines(DefaultStyledDocument document) {
        appendMarkup(document, FrontendMessages.buildHtml("appserver.start.script.offline.notice", "<p>For offline " +
                "profiling, a start script named <b>{0,comment:file path}</b>  will be created in the output " +
                "directory. Use this start script to start offline profiling.</p>").format(scriptFile.getName()));
    }

    @Override
    protected String getSessionTypeName() {
        return "application to offline";
    }

    @Override
    protected String getScriptPrefix() {
        return "start_session_offline_";
    }

    @Override
    protected SessionConfig2 prepareSession(SessionConfig2 session) {
        return null;
    }
}
