/*
 * Turns a chosen local session into a generated start script plus a remote session. When the user
 * leaves the instructions page, the selected local session and output directory fix the script
 * path and a summary document is shown. When the user returns from the session page, a subclass
 * creates the session config, the script is written, and the session is attached to sessionItem.
 * writeScriptFile builds the launch command for the local session with its native console flag
 * forced on. It then prepends environment lines and a header, writes the file and marks it
 * executable. Subclasses supply the file name prefix, the details, the type name and the session,
 * and they may adjust arguments or the boot class path.
 */
package com.zendeno.frontend.integration.wizard2;

import com.zendeno.frontend.FrontendUtil;

import com.app.core.Grammar;
import com.zendeno.frontend.LaunchCommandBuilder;
import com.zendeno.frontend.config.session.JvmConfigException;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.integration.appserver.AppServerIntegration;
import com.zendeno.frontend.integration.appserver.WizardDialog;
import com.zendeno.frontend.integration.wizard.DirectoryLocatePage;
import com.zendeno.frontend.integration.wizard.DocumentStyles;
import com.zendeno.frontend.integration.wizard.LocalSessionPage;
import com.zendeno.frontend.settings2.JvmConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.text.DefaultStyledDocument;

/**
 * Base class for converting a local session into a generated start script and a remote session.
 */
public abstract class ScriptFileSession extends AppServerIntegration {

	protected static final String javaOptsVariable = "JAVA_OPTS";

	public static final Icon transformIcon = FrontendUtil.loadImage("transform.png");

	protected DirectoryLocatePage outputDirChooser;

	protected LocalSessionPage sessionSelector;
	/**
	 * outputDirectory, scriptFile and sessionTitle are set when the user leaves the instructions
	 * page and are read later when the script is written.
	 */
	protected File outputDirectory;
	protected File scriptFile;
	protected String sessionTitle;

	protected SessionConfig2 localSession;
	protected SessionConfig2 createdSession;

	public ScriptFileSession(String szUrl) {
		super(szUrl);
	}

	public Icon getIcon() {
		return transformIcon;
	}

	public void initialize(WizardDialog wizardDialog) {
		super.initialize(wizardDialog);

		outputDirChooser = new DirectoryLocatePage(wizardDialog,
			"the output directory for the generated start script", "output directory");

		sessionSelector = new LocalSessionPage(wizardDialog);
		// The jvm field is cleared here. writeScriptFile instead gets its JVM from
		// LaunchCommandBuilder.jvmFor(localSession).
		jvm = null;
	}

	public boolean isCompatible(String from, String to) {
		if (from.equals(instructionsItem.getName()) && !to.equals(sessionItem.getName())) {
			localSession = sessionSelector.getSelectedSession();
			outputDirectory = outputDirChooser.getSelectedPath();

			String scriptFileExtension = (os.isWindows()) ? ".bat" : ".sh";
			// For example, prefix "p_", session id 7 and Windows give "p_7.bat" inside the output
			// directory.
			scriptFile = new File(outputDirectory, getFileNamePrefix() + localSession.getSessionId() + scriptFileExtension);
			sessionTitle = "Remote session for \"" + localSession.getSessionName() + "\"";
			showLocalSessionInfo();
		} else if (from.equals(sessionItem.getName()) && to.equals(instructionsItem.getName())) {
			// The session is created before the script is written. If writing hits a
			// JvmConfigException, the dialog is dismissed, but the session is still set on
			// sessionItem afterwards.
			createdSession = createSessionConfig();
			writeScriptFile(scriptFile);
			sessionItem.setSessionConfig(createdSession);
		}
		return super.isCompatible(from, to);
	}

	protected abstract SessionConfig2 createSessionConfig();

	protected abstract String getFileNamePrefix();

	protected abstract void appendDetails(DefaultStyledDocument doc);

	protected abstract String getSessionTypeName();

	protected String getServerLabel() {
		return "application";
	}

	/**
	 * Builds the line list in reverse: first the command line, then environment lines inserted at
	 * 0, then header lines inserted at 0. The final order is header, environment lines, command.
	 */
	protected void writeScriptFile(File scriptFile) {
		List<String> lines = new LinkedList<String>();
		// The original flag is saved so that the finally block restores it whether writing
		// succeeds or throws.
		boolean origNativeStatus = localSession.isNativeConsole();
		try {
			localSession.setNativeConsole(true);
			JvmConfig jvm = LaunchCommandBuilder.jvmFor(localSession);

			// If the port text is not an integer, parseInt throws NumberFormatException, and the
			// catch below does not handle it.
			String[] commandLineArr = LaunchCommandBuilder.buildCommandLine(Integer.parseInt(port.getPortNumber()),
					localSession, jvm);
			// adjustArguments edits the array in place before it is joined into one command line.
			// The default does nothing.
			adjustArguments(commandLineArr);

			String commandLine = Grammar.toCommandLine(commandLineArr);
			lines.add(commandLine);

			// Despite its name, getCommandLine returns the boot class path, which is then passed
			// to buildEnvLines with the path variable name.
			String bootClasspath = getCommandLine(jvm);
			List<String> jvmOptsLines = buildEnvLines(os.getPathVariableName(), bootClasspath, os.getLineSeparator());
			lines.addAll(0, jvmOptsLines);

			List<String> headerLines = buildHeaderLines();
			lines.addAll(0, headerLines);

			writeScript(lines, scriptFile);
			makeExecutable(scriptFile);
		} catch (JvmConfigException e) {
			FrontendUtil.showMessage(context,
				"There was an error with the session configuration:\n" + e.getMessage() + "\nPlease correct this problem first.",
				0
			);
			context.dismiss();
		} finally {
			localSession.setNativeConsole(origNativeStatus);
		}
	}

	/**
	 * Subclasses may override this to change the value that goes into the environment lines.
	 */
	protected String getCommandLine(JvmConfig jvm) throws JvmConfigException {
		return LaunchCommandBuilder.buildBootClassPath(localSession, jvm);
	}

	protected void adjustArguments(String[] arguments) {
	}

	private void showLocalSessionInfo() {
		DefaultStyledDocument doc = new DefaultStyledDocument();
		appendDescription(doc);

		appendText(doc, "\nLocal session: ", DocumentStyles.PLAIN_STYLE);
		appendText(doc, localSession.getSessionName(), DocumentStyles.BOLD_STYLE);
		appendText(doc, "\nOutput directory: ", DocumentStyles.PLAIN_STYLE);
		appendText(doc, outputDirectory.getPath(), DocumentStyles.BOLD_STYLE);

		appendDetails(doc);

		instructionsItem.showDocument(doc);
	}

	/**
	 * Returns two comment lines that use the OS comment prefix, followed by a line holding a
	 * single space.
	 */
	private List<String> buildHeaderLines() {
		String commentPrefix = os.getCommentPrefix();

		List<String> result = new ArrayList<String>();
		result.add(commentPrefix + " This file was generated by the " + getSessionTypeName() + " session converter ");
		result.add(commentPrefix + " wizard of " + "ZendeNo");
		result.add(" ");
		return result;
	}
}
