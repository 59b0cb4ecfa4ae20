/*
 * Converts a local session into a session for a remotely started application by plugging into the
 * base class's start-script flow. It supplies its own step order, the script name prefix, the
 * summary notice and the header name. When the profiling options step is left for the editor,
 * prepareSession builds the new session from the stored command line and copies the old session's
 * SETTINGS properties into it. patchJvmArgs then tags the agent argument with the start mode's
 * agent parameter. In WAIT mode the agent argument is left alone, and the quoted script path is
 * passed to createSettings instead.
 */
package com.zendeno.frontend.appserver.integration;

import com.zendeno.config.ConfigManager;
import com.zendeno.config.SessionConfig;
import com.zendeno.backend.SessionProperty;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.SessionUtils;
import com.zendeno.frontend.appserver.ConversionWizard;
import com.zendeno.frontend.appserver.WizardContext;
import com.zendeno.frontend.appserver.WizardPage;

import javax.swing.Icon;
import javax.swing.text.DefaultStyledDocument;

public class RemoteStartScriptPage extends AbstractStartScriptPage {
    public static final Icon remoteIcon = FrontendUtil.loadImage("transform_16.png");

    public RemoteStartScriptPage(String name) {
        super(name);
    }

    @Override
    public Icon getIcon() {
        return remoteIcon;
    }

    @Override
    public void initialize(WizardContext context) {
        super.initialize(context);
        // accepts reads sessionChooser and outputDirChooser when the editor is left, so both must
        // come before scriptEditor; port and sync settings are passed through filterStep.
        steps = new WizardPage[]{
                sessionChooser, outputDirChooser, filterStep(portSettings),
                filterStep(syncSettings), scriptEditor, profilingOptions
        };
    }

    @Override
    protected SessionConfig prepareSession(SessionConfig oldSession) {
        String sessionFileName = null;
        // Only WAIT mode passes a file name; the double quotes keep a script path that contains
        // spaces in one piece.
        if (context.getStartMode() == ConversionWizard.WAIT) {
            sessionFileName = '"' + startScript.getPath() + '"';
        }
        SessionConfig profilingSession = createSettings(commandLine, sessionFileName, null);
        // The new session takes the SETTINGS properties of the session picked earlier, and
        // commandLine then holds the new session's name rather than the default description set in
        // accepts.
        oldSession.copySettings(profilingSession, SessionProperty.SETTINGS);
        commandLine = profilingSession.getName();
        return profilingSession;
    }

    @Override
    protected String getBinPath() {
        return "start_session_";
    }

    @Override
    public String getDisplayName() {
        return FrontendMessages.getMessage("appwizard.application");
    }

    @Override
    protected void patchJvmArgs(String[] jvmArgs, SessionUtils.StartCommandOptions options) {
        ConversionWizard mode = context.getStartMode();

        // In WAIT mode the JVM arguments are written unchanged.
        if (mode != ConversionWizard.WAIT) {
            for (int i=0; i<jvmArgs.length; i++) {
                // Only the first argument that starts with either agent prefix is patched, because
                // the loop breaks after it; an argument such as -agentpath:lib.so=opts gains
                // ",<agent parameter>".
                if (jvmArgs[i].startsWith("-Xrunjprofiler") || jvmArgs[i].startsWith("-agentpath")) {
                    jvmArgs[i] += "," + mode.getAgentParameter();
                    if (!options.getAgentConfig().isEmbedded())
                        jvmArgs[i] += ",id=" + remoteSession.getId() + ",config=" + ConfigManager.getInstance().getConfigFile();
                    break;
                }
            }
        }
    }

    @Override
    protected void countTrailingNewlines(DefaultStyledDocument doc) {
        // The notice names the script file and the global config file path, and commandLine is
        // appended after it; writeSummary places all of this between the output directory line and
        // the closing newlines.
        appendHtml(doc, FrontendMessages.buildHtml("appserver.start.script.remote.notice",
                "<p>For offline profiling, a start script named <b>{0,comment:file path}</b> " +
                " will be created in the output directory.</p>" +
                "<p>The config file <b>{1,comment:file path}</b> is referenced in the start script. " +
                "If you move the remote session to another computer, you have to copy the config file " +
                "as well and change the start script accordingly.</p>").
                format(startScript.getName(), ConfigManager.getInstance().getConfigFile().getPath()));
        appendNotice(doc, commandLine);
    }

    @Override
    protected String getSessionTypeName() {
        // Inserted into the generated header, giving "... the application to remote session
        // converter".
        return "application to remote";
    }

}
