/*
 * Writes a start script that runs a local session's command with the agent configured for a remote
 * session. It also creates the session that the command step uses to connect. In WAIT startup mode
 * the created session launches the script itself and the agent arguments stay unchanged. In the
 * other modes the script carries the startup argument, plus the session id and config file unless
 * the profiling is standalone. Unlike the offline variants, this flow includes the port and config
 * steps.
 */
package com.zendeno.frontend.startscript;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ProfilingSetup;
import com.zendeno.frontend.integration.StartupMode;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;
import com.zendeno.frontend.integration.console.SummaryStep;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.Session;

import javax.swing.Icon;
import javax.swing.text.DefaultStyledDocument;

public class RemoteSessionPage extends SessionScriptPage {
    protected static final String javaOptsVar2 = "JAVA_OPTS";

    public static final Icon icon = FrontendUtil.loadImage("transform_16.png");

    public RemoteSessionPage(String id) {
        super(id);
    }

    @Override
    public Icon getIcon() {
        return icon;
    }

    @Override
    public void setWizard(WizardContext wizardContext) {
        super.setWizard(wizardContext);
        // Port and config steps come after the output directory, so their values are set before
        // generateScript reads portStep.
        subTypes = new WizardPage[] {
                sessionChooser,
                outputDirChooser,
                filterPortStep(portStep),
                filterConfigStep(configStep),
                documentStyles,
                commandStep
        };
    }

    @Override
    protected Session resolveBinDir() {
        String launchCommand = null;
        // Only in WAIT mode does the created session launch the generated script; otherwise its
        // launch command stays null.
        if (wizard.getStartupMode() == StartupMode.WAIT) {
            launchCommand = "\"" + startScript.getPath() + "\"";
        }
        Session settings = createSettings(scriptTitle, launchCommand, null);
        // The stored session name replaces the title, and the summary does not show this name
        // because it is built earlier.
        scriptTitle = settings.getName();
        return settings;
    }

    @Override
    protected String resolveAgentPath() {
        return "start_session_";
    }

    @Override
    public String getServerName() {
        return "application";
    }

    @Override
    protected void applyAgentOptions(String[] launchCommand, ProfilingSetup profilingSteup) {
        StartupMode startupMode = wizard.getStartupMode();
        // In WAIT mode the command is left unchanged.
        if (startupMode != StartupMode.WAIT) {
            for (int i = 0; i < launchCommand.length; i++) {
                String s = launchCommand[i];
                if (s.startsWith("-Xrunjprofiler") || s.startsWith("-agentpath")) {
                    launchCommand[i] = s + "," + startupMode.getArgument();
                    // Standalone profiling gets only the startup argument; otherwise the agent is
                    // also pointed at the launch session and the config file.
                    if (!profilingSteup.getProfiling().isStandalone()) {
                        launchCommand[i] += ",id=" + launchSession.getId() + ",config=" + ConfigStore.getInstance().getConfigFile();
                    }
                    // Only the first agent argument is changed.
                    break;
                }
            }
        }
    }

    @Override
    protected void describeLocalConfigCopy(DefaultStyledDocument doc) {
        appendText(doc, "\n\nA start script named ", SummaryStep.PLAIN_STYLE);
        appendText(doc, startScript.getName(), SummaryStep.BOLD_STYLE);
        appendText(doc, " will be created in the output directory." +
                "\n\nThe config file ", SummaryStep.PLAIN_STYLE);
        // The absolute path written into the script, shown so the user knows what must move with
        // it.
        appendText(doc, ConfigStore.getInstance().getConfigFile().getPath(), SummaryStep.BOLD_STYLE);
        appendText(doc, " is referenced in the start script." +
                " If you move the remote session to another computer, you have to copy the config file as well and change the start script accordingly.",
                SummaryStep.PLAIN_STYLE);
        appendText(doc, "will be created in the output directory.", SummaryStep.PLAIN_STYLE);
        appendDescription(doc, scriptTitle);
    }

    @Override
    protected String targetDescription() {
        return "application to remote";
    }
}
