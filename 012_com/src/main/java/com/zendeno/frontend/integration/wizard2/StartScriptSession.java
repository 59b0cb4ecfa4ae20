/*
 * Abstract base for integrations that create a remote session together with a generated start
 * script. When the user leaves the instructions page for a page other than the session page, it
 * records the chosen script, its derived named copy, the config file and the profiled output path.
 * When the user returns from the session page, it backs up the config file and validates through
 * subclass hooks. On failure it rolls back and refuses the move. Otherwise it creates the session
 * with the subclass's server name and path. initialize must run first, because it creates
 * startScriptGenerator, which isCompatible reads.
 */
package com.zendeno.frontend.integration.wizard2;

import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.integration.appserver.WizardDialog;
import com.zendeno.frontend.integration.wizard.DocumentStyles;
import com.zendeno.frontend.integration.wizard.StartScriptPage;

import java.io.File;

import javax.swing.text.DefaultStyledDocument;

/**
 * Generic superclass for creating session and generating start script.
 */
public abstract class StartScriptSession extends XmlConfigStep {

	protected StartScriptPage startScriptGenerator;
	protected File scriptFile;
	protected File namedScriptFile;
	protected String scriptName;

	public StartScriptSession(String fallbackLabel, String pageTitle, String szUrl) {
		super(fallbackLabel, pageTitle, szUrl);
	}

	public StartScriptSession(String szUrl) {
		super(szUrl);
	}

	public boolean isCompatible(String from, String to) {

		if (from.equals(instructionsItem.getName()) && !to.equals(sessionItem.getName())) {
			jvmArgs = getProductName() + " on " + getHost();
			scriptFile = startScriptGenerator.getSelectedPath();
			// namedScriptFile is the file name announced in appendWarnings.
			namedScriptFile = getZendeNoFile(scriptFile);
			configFile = serverOptions.getSelectedPath();
			outputFile = toProfiledFile(configFile);
			buildInstructions();
		} else if (from.equals(sessionItem.getName()) && to.equals(instructionsItem.getName())) {
			backupConfigFile();
			// If isSessionValid fails, isScriptValid is never called. Returning false keeps the
			// wizard from moving.
			if (!isSessionValid() || !isScriptValid()) {
				rollback();
				return false;
			}
			SessionConfig2 sessionConfig = createSession(jvmArgs, getServerName(), getServerPath());
			jvmArgs = sessionConfig.getSessionName();
			sessionItem.setSessionConfig(sessionConfig);
		}
		return super.isCompatible(from, to);
	}

	protected abstract boolean isSessionValid();

	protected abstract boolean isScriptValid();

	protected abstract String getServerName();

	protected abstract String getServerPath();

	protected abstract String getScriptKind();

	public void initialize(WizardDialog wizardDialog) {
		super.initialize(wizardDialog);

		// scriptName is taken from the subclass before the StartScriptPage is built, because the
		// page receives it.
		scriptName = getScriptKind();
		startScriptGenerator = new StartScriptPage(wizardDialog, this, scriptName);
	}

	/**
	 * Needs scriptFile, which is set only by the first branch of isCompatible.
	 */
	protected void appendExtraInfo(DefaultStyledDocument doc) {
		appendText(doc, "\nStart script: ", DocumentStyles.PLAIN_STYLE);
		appendText(doc, scriptFile.toString(), DocumentStyles.BOLD_STYLE);
	}

	/**
	 * Needs namedScriptFile from isCompatible. Only its file name is shown, not its directory.
	 */
	protected void appendWarnings(DefaultStyledDocument doc) {
		appendText(doc, "\n\nA start script named ", DocumentStyles.PLAIN_STYLE);
		appendText(doc, namedScriptFile.getName(), DocumentStyles.BOLD_STYLE);
		appendText(doc, " will be created in the same directory as the original file. " +
			"Use this start script for " + getProductName() + " when profiling.", DocumentStyles.PLAIN_STYLE);
	}
}
