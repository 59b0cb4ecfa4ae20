/*
 * Builds the wizard integration that turns a local session into a remote one, backed by a
 * generated start script that can launch it. When the startup mode is not nowait, the session gets
 * the quoted start script path as its argument. In nowait mode it gets no argument, and the first
 * profiling agent JVM argument is extended with the converted session's id and the config file
 * instead. createSessionConfig also stores the name of the created session in sessionName.
 * appendDetails later uses that name in the summary text.
 */
package com.zendeno.frontend.integration.wizard2;

import com.zendeno.frontend.FrontendUtil;

import com.zendeno.frontend.core.AppServices;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.integration.appserver.IntegrationItem;
import com.zendeno.frontend.integration.appserver.WizardDialog;
import com.zendeno.frontend.integration.wizard.DocumentStyles;

import javax.swing.Icon;
import javax.swing.text.DefaultStyledDocument;

public class LocalToRemoteIntegration extends LocalSessionIntegration {
    protected static final String JAVA_OPTS_VARIABLE = "JAVA_OPTS";

    public static final Icon TRANSFORM_ICON = FrontendUtil.loadImage("transform.png");

    public LocalToRemoteIntegration(String name) {
        super(name);

    }

    public Icon getIcon() {
        return TRANSFORM_ICON;
    }

    public void initialize(WizardDialog parentComponent) {
        super.initialize(parentComponent);

        // Replaces any page list set by the superclass; the pages appear in this order, with
        // session settings after the summary.
        this.items = new IntegrationItem[] {
            typePage, sessionPage, port, startupMode, configSettings, summaryPage, sessionSettings
        };
    }

    protected SessionConfig2 createSessionConfig() {
	String arg;

        // In nowait mode createSession receives null as the script argument; otherwise it receives
        // the path in double quotes, so a path containing spaces stays one argument.
        if (startupMode.isNoWait()) {
	    // in nowait mode the local session gets no start script
	    arg = null;
        } else {
            arg = "\"" + startScript.getPath() + "\"";
        }

        SessionConfig2 session = createSession(sessionName, arg, null);
        // The created session's own name replaces the requested one, so the summary text shows the
        // name the session actually carries.
        sessionName = session.getName();
	return session;
    }

    protected String getSessionPrefix() {
        return "start_session_";
    }

    protected String getServerLabel() {
        return "application";
    }

    protected void patchJvmArguments(String[] jvmArgs) {
        // Outside nowait mode the JVM arguments are left exactly as they came.
        if (!startupMode.isNoWait()) {
            return;
        }

        for (int i = 0; i < jvmArgs.length; ++i) {
            String arg = jvmArgs[i];
            String agentLibPrefix1 = "-Xrunjprofiler";
            String agentLibPrefix2 = "-agentlib";

            // Only the first argument starting with either prefix is changed, because the loop
            // breaks after it; for example "-agentlib:jprofilerti" becomes
            // "-agentlib:jprofilerti,nowait,id=<converted session id>,config=<config file>".
            if (arg.startsWith(agentLibPrefix1) || arg.startsWith(agentLibPrefix2)) {
                String suffix = "nowait,id=" + convertedSession.getId() + ",config="
                                + AppServices.getInstance().getConfigFile();
                // The array is modified in place, so the caller sees the patched argument without
                // a return value.
                jvmArgs[i] = arg + "," + suffix;

                break;
            }
        }
    }

    protected void appendDetails(DefaultStyledDocument document) {
        appendText(document, "\n\nA start script named ", DocumentStyles.NORMAL);
        appendText(document, startScript.getName(), DocumentStyles.BOLD);
        appendText(document, " will be created in the output directory.\n\nThe config file ",
                          DocumentStyles.NORMAL);
        appendText(document, AppServices.getInstance().getConfigFile().getPath(),
                          DocumentStyles.BOLD);
        appendText(document, " is referenced in the start script. If you move the remote session to another computer, you have to copy the config file as well and change the start script accordingly.",
                          DocumentStyles.NORMAL);
        appendText(document, "will be created in the output directory.", DocumentStyles.NORMAL);
        // Relies on sessionName having been set by createSessionConfig before the details are
        // appended.
        appendSessionNote(document, sessionName);
    }

    protected String getTypeName() {
        return "local to remote";
    }
}
