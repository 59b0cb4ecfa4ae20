/*
 * Builds and shows a styled set of numbered steps for setting up a server instance through its web
 * administration console. The steps cover adding the JVM options, setting the native library path
 * variable to the install directory, and restarting. It relies on helpers inherited from
 * GenericServerIntegration for the description, the JVM arguments, the install directory and the
 * remote session text. The finished document is handed to instructionsItem for display.
 */
package com.zendeno.frontend.integration.wizard2;

import com.zendeno.frontend.integration.wizard.DocumentStyles;

import javax.swing.text.DefaultStyledDocument;

public class OracleIntegration extends GenericServerIntegration {

	public OracleIntegration(String subType) {
		super(subType);
	}

	protected void writeDocument() {
		DefaultStyledDocument doc = new DefaultStyledDocument();

		appendDescription(doc);
		appendText(doc, "\n\n(1)", DocumentStyles.BOLD_STYLE);
		appendText(doc, " Log into Oracle Enterprise Manager for Oracle Application Server Console.\n\n", DocumentStyles.PLAIN_STYLE);
		appendText(doc, "(2)", DocumentStyles.BOLD_STYLE);
		appendText(doc, " Navigate to the home page of the server instance that you want to profile and click on \"Administration\".\n\n", DocumentStyles.PLAIN_STYLE);
		appendText(doc, "(3)", DocumentStyles.BOLD_STYLE);
		appendText(doc, " In the \"Instance Properties\" section, click \"Server Properties\", locate the \"Command Line Options\" section and add the following parameters to the \"Java Options\" field:\n\n", DocumentStyles.PLAIN_STYLE);
		// The JVM options are passed through escapeJavaOptions before display, so on Windows the
		// user sees the escaped form that the note below explains.
		appendText(doc, escapeJavaOptions(buildJvmArgs()), DocumentStyles.BOLD_STYLE);
		if (os.isWindows()) {
			appendText(doc, " \n\nThe escape character ^ is necessary to prevent that /a is converted to \\a.", DocumentStyles.PLAIN_STYLE);
		}
		appendText(doc, "\n\n", DocumentStyles.PLAIN_STYLE);
		appendText(doc, "(4)", DocumentStyles.BOLD_STYLE);
		appendText(doc, " In the \"Environment Variables\" section, choose \"Add Environment Variable\" and add or update the environment variable ", DocumentStyles.PLAIN_STYLE);
		appendText(doc, os.getPathVariableName(), DocumentStyles.BOLD_STYLE);
		appendText(doc, " with the following value\n\n", DocumentStyles.PLAIN_STYLE);
		appendText(doc, getInstallDir(), DocumentStyles.BOLD_STYLE);
		appendText(doc, "\n\nPlease ensure that the \"Append\" checbox is selected.", DocumentStyles.PLAIN_STYLE);
		appendText(doc, "\n\n(5)", DocumentStyles.BOLD_STYLE);
		appendText(doc, " Click on the \"Apply\" button to save the changes and restart your instance, it will then wait for a connection from the ZendeNo GUI.", DocumentStyles.PLAIN_STYLE);

		// The remote session text is appended after all five steps, so it always ends the
		// document.
		appendRemoteSessionText(doc, getRemoteSessionText(), false);

		instructionsItem.showDocument(doc);
	}

	/**
	 * On Windows, each "/a" becomes "^/a"; for example "x/ab" gives "x^/ab". replaceAll reads "/a"
	 * as a regex, but it has no metacharacters and so matches literally. "^" is not special in a
	 * replacement string. On any other OS the input comes back unchanged.
	 */
	private String escapeJavaOptions(String str) {
		if (os.isWindows()) {
			return str.replaceAll("/a", "^/a");
		} else {
			return str;
		}
	}

	protected String getDocumentTitle() {
		return "server configuration";
	}
}
