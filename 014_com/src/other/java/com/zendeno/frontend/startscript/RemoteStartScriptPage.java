/*
 * Start script page for remote sessions. The script launches the application with the agent
 * options built for the configured port. A new remote session is created that refers to that
 * script. Port and config setup pages join the page list through their filters. prepareSession
 * builds the remote session before writeScript runs, and applyAgentOptions then reads its key.
 */
package com.zendeno.frontend.startscript;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ProcessLauncher;
import com.zendeno.frontend.integration.StartupMode;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;
import com.zendeno.frontend.integration.setup.ConsoleSummaryPage;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings.SessionConfig;

import javax.swing.Icon;
import javax.swing.text.DefaultStyledDocument;

public class RemoteStartScriptPage extends AbstractStartScriptPage {
    public static final Icon icon2 = IconLoader.load("transform_16.png");

    public RemoteStartScriptPage(String name) {
        super(name);
    }

    @Override
    public Icon getIcon() {
        return icon2;
    }

    @Override
    public void setSession(WizardContext context) {
        super.setSession(context);
        this.subItems = new WizardPage[] { this.sessionPanel, this.outputDirChooser,
                                           filterPortSetup(this.portSetup),
                                           filterLocalSetup(this.configSetup), this.documentStyles, this.startScriptSetup };
    }

    @Override
    protected SessionConfig prepareSession(SessionConfig selectedSession) {
        String scriptCommand;
        // In WAIT mode the new session gets the quoted script path as its command, for example
        // "/out/start_session_abc.sh" wrapped in double quotes; other modes store no command.
        if (this.session.getStartupMode() == StartupMode.WAIT) {
            scriptCommand = "\"" + this.scriptFile.getPath() + "\"";
        } else {
            scriptCommand = null;
        }
        SessionConfig remoteSession = createSettings(this.sessionTitle, scriptCommand, null);
        // The selected session is copied onto the freshly created settings. The title is then
        // taken back from the created object, so later text shows the name it actually holds.
        selectedSession.copyTo(remoteSession);
        this.sessionTitle = remoteSession.getName();
        return remoteSession;
    }

    @Override
    protected String buildInstallPath() {
        return "start_session_";
    }

    @Override
    public String getServerLabel() {
        return "application";
    }

    @Override
    protected void applyAgentOptions(String[] parts, ProcessLauncher.JvmLookup jvmLookup) {
        StartupMode startupMode = this.session.getStartupMode();
        // WAIT mode leaves the agent arguments as built; any other mode appends its option to the
        // first agent argument only.
        if (startupMode != StartupMode.WAIT) {
            for (int i = 0; i < parts.length; ++i) {
                String part = parts[i];
                if (part.startsWith("-Xrunjprofiler") || part.startsWith("-agentpath")) {
                    parts[i] += "," + startupMode.getOption();
                    // When the profiling interface is not local, the id and config location are
                    // appended as well. convertedSession is already set here because accepts calls
                    // prepareSession before writeScript.
                    if (!jvmLookup.getProfilingInterface().isLocal()) {
                        parts[i] += ",id=" + this.convertedSession.getKey() + ",config=" + ProfilerConfig.getInstance().getConfigFile();
                    }
                    break;
                }
            }
        }
    }

    @Override
    protected void describeLocalConfig(DefaultStyledDocument buf) {
        appendStyled(buf, "\n\nA start script named ", ConsoleSummaryPage.normalStyle);
        appendStyled(buf, this.scriptFile.getName(), ConsoleSummaryPage.boldStyle);
        appendStyled(buf, " will be created in the output directory.\n\nThe config file ", ConsoleSummaryPage.normalStyle);
        appendStyled(buf, ProfilerConfig.getInstance().getConfigFile().getPath(), ConsoleSummaryPage.boldStyle);
        appendStyled(buf, " is referenced in the start script. " +
                                   "If you move the remote session to another computer, you have to copy the config file " +
                                   "as well and change the start script accordingly.", ConsoleSummaryPage.normalStyle);
        appendStyled(buf, "will be created in the output directory.", ConsoleSummaryPage.normalStyle);
        // sessionTitle is still the value set just before the summary was built.
        appendText(buf, this.sessionTitle);
    }

    @Override
    protected String getSessionTypeName() {
        return "application to remote";
    }
}
