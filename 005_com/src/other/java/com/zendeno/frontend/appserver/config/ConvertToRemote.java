/*
 * Converts a local session into a new remote session plus a start script that launches the
 * application with the profiling agent. StartScriptWizard collects the session and the output
 * directory. prepareSession then builds the new session, which the base class hands to
 * sessionHelper. patchJvmArgs adds the startup-mode option to the agent argument, and for a local
 * runtime also the new session's id and the config path. prepareSession must run before
 * patchJvmArgs, because the id is read from preparedSession.
 */
package com.zendeno.frontend.appserver.config;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.ProcessLauncher2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.agent.wizard.ConfigFileUtil;
import com.zendeno.frontend.agent.wizard.IntegrationWizard;
import com.zendeno.frontend.agent.wizard.StartupMode;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.settings.SettingsCategory;

import javax.swing.Icon;
import javax.swing.text.DefaultStyledDocument;

public class ConvertToRemote extends StartScriptWizard {
    public static final Icon remoteIcon = DialogUtil.loadIcon("transform_16.png");

    public ConvertToRemote(String key) {
        super(key);
    }

    @Override
    public Icon getIcon() {
        return remoteIcon;
    }

    @Override
    public void setProject(IntegrationWizard wizard) {
        super.setProject(wizard);
        // Unlike the offline variants, this wizard also shows filtered port and start-script
        // pages, placed after the output directory page.
        components = new ConfigFileUtil[]{sessionChooser, outputDirChooser, filterPortSettings(portSettings), filterStartScript
            (startScript), textStyles, sessionHelper};
    }

    @Override
    protected SessionConfig2 prepareSession(SessionConfig2 session) {
        String startScript;
        // In WAIT mode the new session gets the quoted script path as its start script, such as
        // "/out/start_session_abc.sh"; in any other mode it gets none.
        if (project.getStartupMode() == StartupMode.WAIT) {
            startScript = "\"" + scriptFile.getPath() + "\"";
        } else {
            startScript = null;
        }
        SessionConfig2 newSession = buildSession(sessionTitle, startScript, null);
        // All settings categories of the chosen session are copied onto the new session, which
        // buildSession created from the title and start script only.
        session.copyCategories(newSession, SettingsCategory.allCategories);
        // The title is read back from the new session so that the notice shows the name the
        // session actually got.
        sessionTitle = newSession.getName();
        return newSession;
    }

    @Override
    protected String getScriptPrefix() {
        return "start_session_";
    }

    @Override
    protected void patchJvmArgs(String[] args, ProcessLauncher2.LaunchConfig launchConfig) {
        StartupMode startupMode = project.getStartupMode();
        // In WAIT mode the agent argument is left exactly as ProcessLauncher2 produced it.
        if (startupMode != StartupMode.WAIT) {
            for (int i = 0; i < args.length; i++) {
                if (args[i].startsWith("-Xrunjprofiler") || args[i].startsWith("-agentpath")) {
                    args[i] += "," + startupMode.getOptionString();
                    // Only the first agent argument is patched. The id and the config file are
                    // added only when the runtime is not remote.
                    if (!launchConfig.getCommandBuilder().getRuntime().isRemote()) {
                        args[i] += ",id=" + preparedSession.getKey() + ",config=" + ConfigManager.getInstance()
                            .getConfigFile();
                    }
                    return;
                }
            }
        }
    }

    @Override
    protected void countTrailingNewlines(DefaultStyledDocument document) {
        appendMarkup(document, FrontendMessages.buildHtml("appserver.start.script.remote.notice", "<p>For offline " +
                "profiling, a start script named <b>{0,comment:file path}</b>  will be created in the output " +
                "directory.</p>" +
                "<p>The config file <b>{1,comment:file path}</b> is referenced in the start script. If you move the " +
                "remote session to another computer, you have to copy the config file as well and change the start " +
                "script accordingly.</p>").format(scriptFile.getName(), ConfigManager.getInstance()
            .getConfigFile().getPath()));
        showNotice(document, sessionTitle);
    }

    @Override
    protected String getSessionTypeName() {
        return "application to remote";
    }
}
