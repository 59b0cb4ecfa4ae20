/*
 * Turns a session into a new remote session plus a start script that launches the application with
 * the profiling agent. At finish, createTargetSession creates the remote session, and
 * adjustCommandLine then writes that session's id into the script when the JVM is not local. The
 * startup mode picked in the wizard decides both whether the script path is passed as the new
 * session's start command and which option is appended to the agent option.
 */
package com.zendeno.frontend.appserver.wizard;

import com.zendeno.config.AgentConfig;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.SettingsScope;
import com.zendeno.frontend.StartCommandBuilder;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.wizard.SetupWizard;
import com.zendeno.frontend.wizard.StartupMode;
import com.zendeno.frontend.wizard.WizardScreen;

import javax.swing.text.DefaultStyledDocument;

public class RemoteScriptPage extends SessionScriptPage {

    public RemoteScriptPage(String title) {
        super(title);
    }

    @Override
    public void initScreens(SetupWizard wizard) {
        super.initScreens(wizard);

        screens = new WizardScreen[] {remoteSession, outputDirPage, optionalScreen(portScreen), optionalScreen(optionsScreen), summaryScreen, finishScreen};
    }

    @Override
    protected AgentConfig createTargetSession(AgentConfig localConfig) {
        String startCommand;
        if (wizard.getStartupSettings() == StartupMode.WAIT) {
            // Only in WAIT mode does the new session get the quoted script path as its start
            // command; startScriptFile was already set when the summary was shown.
            startCommand = "\"" + startScriptFile.getPath() + "\"";
        }
        else {
            startCommand = null;
        }
        AgentConfig remoteConfig = createSession(sessionTitle, startCommand, null);
        localConfig.copyTo(remoteConfig, SettingsScope.ALL);
        // The created session's name is taken back, so later text shows the name that was actually
        // stored.
        sessionTitle = remoteConfig.getName();
        return remoteConfig;
    }

    @Override
    protected String getScriptPrefix() {
        return "start_session_";
    }

    @Override
    protected void adjustCommandLine(String[] commandLine, StartCommandBuilder.ScriptContext ctx) {
        StartupMode mode = wizard.getStartupSettings();
        // WAIT is skipped because its argument is null and the agent then keeps its default
        // behaviour; for NOWAIT with a non-local JVM and session id 15, the agent option gains
        // ",nowait,id=15,config=" plus the config file path.
        if (mode != StartupMode.WAIT) {
            for (int i = 0; i < commandLine.length; i++) {
                if (commandLine[i].startsWith("-Xrunjprofiler") || commandLine[i].startsWith("-agentpath")) {
                    commandLine[i] += "," + mode.getArgument();
                    if (!ctx.getJvm().getType().isLocal()) {
                        commandLine[i] += ",id=" + remoteConfigured.getId() + ",config=" + ConfigManager.getInstance().getConfigFile();
                    }
                    break;
                }
            }
        }
    }

    @Override
    protected void appendScriptNotice(DefaultStyledDocument doc) {
        appendHtml(doc, FrontendMessages.buildHtml("appserver.start.script.remote.notice", "<p>For offline profiling, a start script named <b>{0,comment:file path}</b> " +
                " will be created in the output directory." +
                "</p><p>The config file <b>{1,comment:file path}</b> is referenced in the start script. " +
                "If you move the remote session to another computer, you have to copy " +
                "the config file as well and change the start script accordingly." +
                "</p>")
                                    .format(startScriptFile.getName(), ConfigManager.getInstance().getConfigFile().getPath()));
        appendTitle(doc, sessionTitle);
    }

    @Override
    protected String getConverterName() {
        return "application to remote";
    }
}
