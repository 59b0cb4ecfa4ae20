/*
 * Integrates a locally installed application server by writing a start script next to the server's
 * executable, which runs the server with the profiling JVM arguments. getType picks, case by case,
 * the script's base name, the executable name, the start command, and how the arguments are
 * passed. JVM arguments go either through the JAVA_OPTS or PR_JVMOPTIONS variable or directly on
 * the command line. Leaving the summary page fixes the script location and session name. Going
 * from session settings back to the summary writes the script and creates a session that points at
 * its quoted path. Any type outside the listed cases throws IllegalArgumentException from the
 * lookup methods.
 */
package com.zendeno.frontend.integration.wizard2;

import com.welneria.framework.platform.StringUtils;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.integration.appserver.AppServerIntegration;
import com.zendeno.frontend.integration.appserver.IntegrationItem;
import com.zendeno.frontend.integration.appserver.WizardDialog;
import com.zendeno.frontend.integration.wizard.DocumentStyles;
import com.zendeno.frontend.integration.wizard.NamedFileLocatePage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.text.DefaultStyledDocument;

public class ServerStartScriptIntegration extends AppServerIntegration {
    /**
     * Default variable for passing JVM options; the generated java commands read it as %JAVA_OPTS%
     * on Windows or $JAVA_OPTS elsewhere.
     */
    protected static final String JAVA_OPTS_VARIABLE = "JAVA_OPTS";
    /**
     * Used instead of JAVA_OPTS for types 46 and 61, whose start command is only the tomcat
     * executable.
     */
    protected static final String PR_JVM_OPTIONS_VARIABLE = "PR_JVMOPTIONS";

    /**
     * Page where the user picks the server executable; its selected file decides where the start
     * script goes.
     */
    protected NamedFileLocatePage serverInstall;

    /**
     * installFile, startScript and sessionName are only set when the summary page is left, and
     * writeStartScript and showSummary rely on that having happened.
     */
    protected File installFile;
    protected File startScript;

    protected String sessionName;

    public ServerStartScriptIntegration(String type, String offlineConfigId, String oldType) {
        super(type, offlineConfigId, oldType);
    }

    public ServerStartScriptIntegration(String type) {
        super(type);
    }

    public void initialize(WizardDialog parentComponent) {
        super.initialize(parentComponent);

        // getServerExecutable is called here, so an unsupported type already fails with
        // IllegalArgumentException during initialize.
        serverInstall = new NamedFileLocatePage(parentComponent, getServerExecutable(),
                                                " in your " + getServerTitle() + " installation");

        items = new IntegrationItem[] {
            remote, installation, serverInstall, jvm, port, startupMode, configSettings, 
	    summaryPage, sessionSettings
        };
    }

    public boolean onStateChanged(String currentState, String newState) {
        // For example type 25 on Unix with /opt/jetty/start.jar selected gives the script
        // /opt/jetty/start_jetty_zendeno.sh and the session name "<server title> on <host>".
        if (currentState.equals(summaryPage.getName()) && !newState.equals(sessionSettings.getName())) {	
            installFile = serverInstall.getSelectedFile();

            String ext = os.isWindows() ? ".bat" : ".sh";

            startScript = new File(installFile.getParentFile(), getStartScriptBaseName() + ext);
            sessionName = getServerTitle() + " on " + getHost();

            showSummary();
        } else if (currentState.equals(sessionSettings.getName())
                   && newState.equals(summaryPage.getName())) {
            // The script is written before the session is created so the session's quoted script
            // path names a file that exists.
            writeStartScript();
            SessionConfig2 session = createSession(sessionName, quotedScriptPath(), null);
            // Keeps the name the created session actually carries for later text.
            sessionName = session.getName();
	    sessionSettings.setSession(session);
        }

        return super.onStateChanged(currentState, newState);
    }

    /**
     * Quoting keeps a path with spaces as one argument.
     */
    private String quotedScriptPath() {
        return "\"" + startScript.getPath() + "\"";
    }

    /**
     * Types 24 and 27 use the generic name "start_with_zendeno" although they share the
     * SilverServer executable with type 18; any unlisted type reaches the throw.
     */
    protected String getStartScriptBaseName() {
        switch (getType()) {
            case 9 :
            case 22 :
            case 30 :
                return "start_orion_zendeno";

            case 10 :
            case 40 :
                return "start_oracle9i_zendeno";

            case 18 :
                return "start_silverstream_zendeno";

            case 19 :
            case 26 :
                return "start_resin_zendeno";

            case 24 :
            case 27 :
                return "start_with_zendeno";

            case 25 :
            case 34 :
                return "start_jetty_zendeno";

            case 46 :
            case 61 :
                return "start_tomcat_zendeno";
        }

        throw new IllegalArgumentException("Unknown type: " + getType());
    }

    /**
     * Windows-dependent suffixes: types 18, 24 and 27 give SilverServer.exe on Windows and plain
     * SilverServer elsewhere; types 19 and 26 give httpd.exe or httpd.sh.
     */
    protected String getServerExecutable() {
        switch (getType()) {
            case 9 :
            case 22 :
            case 30 :
                return "orion.jar";

            case 10 :
            case 40 :
                return "oc4j.jar";

            case 18 :
            case 24 :
            case 27 :
                return "SilverServer" + (os.isWindows() ? ".exe" : "");

            case 19 :
            case 26 :
                return "httpd" + (os.isWindows() ? ".exe" : ".sh");

            case 25 :
            case 34 :
                return "start.jar";

	    case 46 :
		return "tomcat5.exe";

	    case 61 :
		return "tomcat6.exe";
        }

        throw new IllegalArgumentException("Unknown type: " + getType());
    }

    /**
     * Shows the installation directory, the script name and the session note ahead of the summary
     * page's own text; needs installFile, startScript and sessionName to be set first.
     */
    protected void showSummary() {
        DefaultStyledDocument document = new DefaultStyledDocument();

	appendDescription(document);
        appendText(document, "\nInstallation directory: ", DocumentStyles.NORMAL);
        appendText(document, installFile.getParent(), DocumentStyles.BOLD);

        appendText(document, "\n\nA start script named ", DocumentStyles.NORMAL);
        appendText(document, startScript.getName(), DocumentStyles.BOLD);
        appendText(document, " will be created in the same directory.", DocumentStyles.NORMAL);
        appendSessionNote(document, sessionName);
        summaryPage.appendSummary(document);
    }

    protected void writeStartScript() {
        LinkedList commands = new LinkedList();
        // The start command is the first entry; further lines are placed around it before the list
        // is written.
        commands.add(createStartCommand());

	/*
	 * Used to pass command line options in a variable.
	 */
	String jvmArgsVar;

	// Tomcat types take their options through PR_JVMOPTIONS; the SilverServer types get a null
	// variable because their arguments are already on the command line; all others use JAVA_OPTS.
	switch (getType()) {
	    case 46 :
	    case 61 :
		jvmArgsVar = PR_JVM_OPTIONS_VARIABLE;

		break;

	    case 18 :
	    case 24 :
	    case 27 :
		jvmArgsVar = null;

		break;

	    default:
		jvmArgsVar = JAVA_OPTS_VARIABLE;
	}

        // Called with position 0, and only afterwards are the header comments put at index 0, so
        // the header always comes first in the written script.
        insertLines(commands, 0, jvmArgsVar);
        commands.addAll(0, getHeaderComments());
        writeScript(commands, startScript);
        // The script is made executable right after writing so it can be started directly on Unix.
        makeExecutable(startScript);
    }

    protected String separator() {
	int type = getType();

	// Tomcat types separate entries with ";", matching the ";" join used in buildJvmArgs.
	if ((type == 46) || (type == 61)) {
	    return ";";
        } else {
	    return super.separator();
	}
    }

    /**
     * Post-processes the superclass arguments by type: for 19 and 26 each token gets a "-J"
     * prefix, so "-Xmx512m -agentlib:x" becomes "-J-Xmx512m -J-agentlib:x". For 46 and 61 the
     * tokens are joined with ";" into "-Xmx512m;-agentlib:x". Every other type gets the string
     * unchanged.
     */
    protected String buildJvmArgs() {
        String arg = super.buildJvmArgs();

        switch (getType()) {
            case 19 :
            case 26 :
		{
		    ArrayList args = new ArrayList();
		    StringUtils.tokenizeInto(args, arg);

		    ListIterator iterator = args.listIterator();

		    while (iterator.hasNext()) {
			String nextArg = (String) iterator.next();
			// ListIterator.set replaces the token just returned by next, so the list is rewritten
			// in place.
			iterator.set("-J" + nextArg);
		    }

		    arg = StringUtils.join(args, " ");
		}

		break;

	    case 46 :
	    case 61 :
		ArrayList args = new ArrayList();
		StringUtils.tokenizeInto(args, arg);

		StringBuffer buffer = new StringBuffer();
		Iterator iterator = args.iterator();

		while (iterator.hasNext()) {
		    String nextArg = (String) iterator.next();
		    buffer.append(nextArg);

		    // The separator is only added between tokens, so there is no trailing ";" and an empty
		    // list gives an empty string.
		    if (iterator.hasNext()) {
			buffer.append(";");
		    }
		}

		arg = buffer.toString();

		break;
        }

        return arg;
    }

    /**
     * Builds the single command line of the start script. For the jar-based types it yields "java
     * %JAVA_OPTS% -jar orion.jar" on Windows or "java $JAVA_OPTS -jar orion.jar" elsewhere. The
     * SilverServer and httpd types put the arguments on the line after "./" on Unix. The tomcat
     * types get only the executable name.
     */
    protected String createStartCommand() {
        String cmd;
        StringBuffer buffer = new StringBuffer();
        boolean windows = os.isWindows();

        switch (getType()) {
            case 9 :
            case 10 :
            case 22 :
            case 25 :
            case 30 :
            case 34 :
            case 40 :
                buffer.append("java ");

                if (os.isWindows()) {
                    buffer.append("%");
                } else {
                    buffer.append("$");
                }

                buffer.append(JAVA_OPTS_VARIABLE);

                if (os.isWindows()) {
                    buffer.append("%");
                }

                buffer.append(" -jar ");
                buffer.append(getServerExecutable());

                break;

            case 18 :
            case 24 :
            case 27 :
                if (!windows) {
                    buffer.append("./");
                }

                buffer.append("SilverServer ");
                // Every "-" in the arguments becomes "+", so "-Xmx512m" is written as "+Xmx512m".
                buffer.append(perl.substitute("s/-/+/g", buildJvmArgs()));

                break;

            case 19 :
            case 26 :
                if (!windows) {
                    buffer.append("./");
                }

                buffer.append("httpd");

                if (!windows) {
                    buffer.append(".sh");
                }

                buffer.append(" ");
                buffer.append(buildJvmArgs());

                break;

	    case 46 :
		// Tomcat types get no arguments here; they are passed through PR_JVMOPTIONS in
		// writeStartScript.
		buffer.append("tomcat5.exe");

		break;

	    case 61 :
		buffer.append("tomcat6.exe");

		break;

            default :
                throw new IllegalArgumentException("Unknown type: " + getType());
        }

        cmd = buffer.toString();

        return cmd;
    }

    protected List<String> getHeaderComments() {
        // Yields two comment lines using the platform's comment prefix, then a line holding a
        // single space.
        String prefix = os.getCommentPrefix() + " ";

        return Arrays.asList(new String[] {
            prefix + "This file was generated by the application server",
            prefix + "integration wizard of " + "ZendeNo", " "
        });
    }
}
