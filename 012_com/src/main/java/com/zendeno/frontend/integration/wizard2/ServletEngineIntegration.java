/*
 * Sets up servers whose startup is controlled by a properties file or a config file, and chooses
 * the file name and the edits by numeric type: 14, 16, 17 or 49. When the user leaves the
 * instructions page for any page other than the session page, it records the selected config file
 * and its profiled output path and rebuilds the instructions. When the user goes from the session
 * page back to instructions, saveConfigFile backs up the file, edits it and writes it to
 * outputFile. Then a remote session is created. The jvmArgs field first holds a "product on host"
 * label for the session and is then replaced by the created session's name.
 */
package com.zendeno.frontend.integration.wizard2;

import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.integration.appserver.IntegrationItem;
import com.zendeno.frontend.integration.appserver.WizardDialog;
import com.zendeno.frontend.integration.wizard.DocumentStyles;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.DefaultStyledDocument;

/**
 * Integration for servers that are configured through a properties file or a jvm.config file.
 */
public class ServletEngineIntegration extends XmlConfigStep {

	/**
	 * Prefix for the header and footer lines that are inserted into type 14 files.
	 */
	private static final String commentPrefix = "#";
	private static final String[] propertiesFileNames = new String[] {"properties"};
	private static final String[] configFileNames = new String[] {"config"};

	public ServletEngineIntegration(String szUrl) {
		super(szUrl);
	}

	public ServletEngineIntegration(String subType, String fallbackLabel, String szUrl) {
		super(subType, fallbackLabel, szUrl);
	}

	/**
	 * Types 14 and 16 map to "properties", and types 17 and 49 map to "config". Any other type
	 * throws. The same static array is returned on every call.
	 */
	public String[] getFileExtensions() {
		switch (getType()) {
			case 14:
			case 16:
				return propertiesFileNames;
			case 17:
			case 49:
				return configFileNames;
		}
		throw new IllegalArgumentException("Unknown type: " + getType());
	}

	/**
	 * Type 49 gives a relative path built with the platform separator, for example
	 * runtime\bin\jvm.config on Windows. Any type not listed throws IllegalArgumentException.
	 */
	public String getConfigFileName() {
		switch (getType()) {
			case 14:
				return "jserv.properties";
			case 16:
				return "local.properties";
			case 17:
				return "jvm.config";
			case 49: {
				StringBuffer sb = new StringBuffer();
				sb.append("runtime").append(os.getFileSeparator());
				sb.append("bin").append(os.getFileSeparator());
				sb.append("jvm.config");
				return sb.toString();
			}
		}
		throw new IllegalArgumentException("Unknown type: " + getType());
	}

	public void initialize(WizardDialog wizardDialog) {
		super.initialize(wizardDialog);
		// The array ends with instructionsItem and sessionItem, whose names isCompatible compares
		// to detect the two transitions it acts on.
		items = new IntegrationItem[] {
			remote, installation, serverOptions, jvm, port, startupMode, configSettings, instructionsItem, sessionItem};
	}

	public boolean isCompatible(String from, String to) {
		// This branch must run before the session-to-instructions branch, because configFile and
		// outputFile are set only here.
		if (from.equals(instructionsItem.getName()) && !to.equals(sessionItem.getName())) {
			configFile = serverOptions.getSelectedPath();
			outputFile = toProfiledFile(configFile);
			// At this point jvmArgs holds a display label, not JVM arguments. createSession
			// receives it later and it is then overwritten with the session name.
			jvmArgs = getProductName() + " on " + getHost();
			buildInstructions();
		} else if (from.equals(sessionItem.getName()) && to.equals(instructionsItem.getName())) {
			// If saving fails, rollback is called, and the session is still created afterwards.
			if (!saveConfigFile()) {
				rollback();
			}
			SessionConfig2 sessionConfig = createSession(jvmArgs, null, null);
			jvmArgs = sessionConfig.getSessionName();
			sessionItem.setSessionConfig(sessionConfig);
		}
		return super.isCompatible(from, to);
	}

	/**
	 * Backs up the original, then edits the read lines in memory and writes them to outputFile. It
	 * returns false when the file cannot be read or a required key is missing, and in those cases
	 * nothing is written.
	 */
	private boolean saveConfigFile() {
		backupConfigFile();

		List<String> configLines = readLines(configFile);
		if (configLines == null) {
			return false;
		}

		switch (getType()) {
			case 14: {
				prefixMatchingLines(configLines, "wrapper.bin.parameters=", true);
				// The generated block goes just before the first "wrapper.bin=" line, or at the
				// very top if there is no such line.
				int wrapperIndex = indexOfLine(configLines, "wrapper.bin=");
				if (wrapperIndex == -1) {
					wrapperIndex = 0;
				}
				// All three lists are inserted at the same index, so they end up in reverse call
				// order. For [a, wrapper.bin=x] and index 1 the result is a, header, settings,
				// footer, wrapper.bin=x.
				configLines.addAll(wrapperIndex, getFooterLines(commentPrefix));
				configLines.addAll(wrapperIndex, getWrapperSettings());
				configLines.addAll(wrapperIndex, getHeaderLines(commentPrefix));
				break;
			}
			case 16: {
				String jvmArgs1 = buildJvmArgs();
				String installDir = getInstallDir();

				if (os.isWindows()) {
					jvmArgs1 = escapeBackslashes(jvmArgs1);
					installDir = escapeBackslashes(installDir);
				}

				// The new arguments are put right after the key, and a trailing space separates
				// them from the existing value. Values go through quoteForRegex so that characters
				// in paths are kept literally.
				boolean commandReplaced = replaceInLines(configLines, "user.javaargs=",
					quoteForRegex("user.javaargs=" + jvmArgs1) + " ", false);
				// The && means the path key is tried only when the args key was found. Either one
				// missing leads to the error dialog below.
				boolean pathReplaced = commandReplaced && replaceInLines(configLines, "user.jnipath=",
					quoteForRegex("user.jnipath=" + installDir + os.getLineSeparator()), false);
				if (!commandReplaced || !pathReplaced) {
					showInvalidScriptError(configFile);
					return false;
				}

				// Every -XX:+UseParallelGC occurrence is replaced with an empty string.
				replaceInLines(configLines, quoteForRegex("-XX:+UseParallelGC"), "", true);
				break;
			}
			case 17:
			case 49: {
				String jvmArgs1 = buildJvmArgs();
				String installDir = getInstallDir();

				if (os.isWindows()) {
					jvmArgs1 = escapeBackslashes(jvmArgs1);
					installDir = escapeBackslashes(installDir);
				}

				boolean commandReplaced = replaceInLines(configLines, "java.args=",
					quoteForRegex("java.args=" + jvmArgs1 + " "), false);
				// Same ordering rule as for type 16: the library path is replaced only after
				// java.args succeeded.
				boolean pathReplaced = commandReplaced && replaceInLines(configLines, "java.library.path=",
					quoteForRegex("java.library.path=" + installDir + os.getLineSeparator()), false);
				if (!commandReplaced || !pathReplaced) {
					showInvalidScriptError(configFile);
					return false;
				}

				replaceInLines(configLines, quoteForRegex("-XX:+UseParallelGC"), "", true);
				break;
			}
			default:
				throw new IllegalArgumentException("Unknown type: " + getType());
		}
		return writeScript(configLines, outputFile);
	}

	/**
	 * Adds start-up instructions only for types 16, 17 and 49, and type 14 gets nothing here. Type
	 * 49 names a fixed server and the runtime/bin directory. The others show a "[server name]"
	 * placeholder and jrun/bin. The executable name gets ".exe" on Windows.
	 */
	protected void appendWarnings(DefaultStyledDocument doc) {
		int type = getType();
		switch (type) {
			case 16:
			case 17:
			case 49: {
				String runExecutable = os.isWindows() ? "jrun.exe" : "jrun";
				appendText(doc, "\n\nTo start profiling, execute\n\n", DocumentStyles.PLAIN_STYLE);
				if (type == 49) {
					appendText(doc, runExecutable + " start coldfusion", DocumentStyles.MONOSPACE_STYLE);
					appendText(doc, "\n\nfrom the ", DocumentStyles.PLAIN_STYLE);
					appendText(doc, "runtime" + os.getFileSeparator() + "bin", DocumentStyles.BOLD_STYLE);
					appendText(doc, " directory.", DocumentStyles.PLAIN_STYLE);
				} else {
					appendText(doc, runExecutable + " start [server name]", DocumentStyles.MONOSPACE_STYLE);
					appendText(doc, "\n\nfrom the ", DocumentStyles.PLAIN_STYLE);
					appendText(doc, "jrun" + os.getFileSeparator() + "bin", DocumentStyles.BOLD_STYLE);
					appendText(doc, " directory.", DocumentStyles.PLAIN_STYLE);
				}
				break;
			}
		}
	}

	protected void appendSessionNote(DefaultStyledDocument doc, String sessionName) {
		appendText(doc, "\n\nA remote session named ", DocumentStyles.PLAIN_STYLE);
		appendText(doc, sessionName, DocumentStyles.BOLD_STYLE);
		appendText(doc, " will be created that connects to a running instance of the " + getServerLabel() + ".", DocumentStyles.PLAIN_STYLE);
	}

	/**
	 * Produces the type 14 settings block. On Windows the install directory goes to wrapper.path.
	 * Elsewhere it is assigned to the OS path variable through wrapper.env, and
	 * wrapper.env.copyall=true is added.
	 */
	private List<String> getWrapperSettings() {
		List<String> wrapperSettings = new ArrayList<String>();

		wrapperSettings.add("wrapper.bin.parameters=" + buildJvmArgs());
		if (os.isWindows()) {
			wrapperSettings.add("wrapper.path=" + getInstallDir());
		} else {
			wrapperSettings.add("wrapper.env=" + os.getPathVariableName() + "=" + getInstallDir());
			wrapperSettings.add("wrapper.env.copyall=true");
		}
		return wrapperSettings;
	}
}
