/*
 * Builds and shows six numbered steps for setting up a server through its configuration editor.
 * The steps insert the JVM arguments, set the Java library path to the install directory with the
 * prepend option, add the same directory to the OS path variable, and restart. The text is
 * assembled into a styled document with inherited helpers, followed by the remote session text.
 * The result is passed to instructionsItem for display.
 */
package com.zendeno.frontend.integration.wizard2;

import com.zendeno.frontend.integration.wizard.DocumentStyles;

import javax.swing.text.DefaultStyledDocument;

public class WebSphereWsadIntegration extends GenericServerIntegration {

	public WebSphereWsadIntegration(String subType, String fallbackLabel, String szUrl) {
		super(subType, fallbackLabel, szUrl);
	}

	protected void writeDocument() {
		DefaultStyledDocument doc = new DefaultStyledDocument();

		appendDescription(doc);
		appendText(doc, "\n\n(1)", DocumentStyles.BOLD_STYLE);
		appendText(doc, " Right-click the target server in the J2EE hierarchy and choose \"Open\". The server configuration editor will then be opened.\n\n", DocumentStyles.PLAIN_STYLE);
		appendText(doc, "(2)", DocumentStyles.BOLD_STYLE);
		appendText(doc, " Select the \"Environment\" tab in the server configuration editor.\n\n", DocumentStyles.PLAIN_STYLE);
		appendText(doc, "(3)", DocumentStyles.BOLD_STYLE);
		appendText(doc, " Open the \"Java VM arguments\" section and insert\n\n", DocumentStyles.PLAIN_STYLE);
		// The JVM arguments are shown exactly as buildJvmArgs returns them, without any Windows
		// escaping.
		appendText(doc, buildJvmArgs(), DocumentStyles.BOLD_STYLE);
		appendText(doc, "\n\ninto the text field.\n\n", DocumentStyles.PLAIN_STYLE);
		appendText(doc, "(4)", DocumentStyles.BOLD_STYLE);
		appendText(doc, " Open the \"Java library path\" section and insert\n\n", DocumentStyles.PLAIN_STYLE);
		// The install directory appears twice, here for the library path field and again in step 5
		// for the OS path variable.
		appendText(doc, getInstallDir(), DocumentStyles.BOLD_STYLE);
		appendText(doc, "\n\ninto the text field, then select \"Prepend to system path\" in the \"Path Option\" box.\n\n", DocumentStyles.PLAIN_STYLE);
		appendText(doc, "(5)", DocumentStyles.BOLD_STYLE);
		appendText(doc, " Please add\n\n", DocumentStyles.PLAIN_STYLE);
		appendText(doc, getInstallDir(), DocumentStyles.BOLD_STYLE);
		appendText(doc, "\n\nto the environment variable ", DocumentStyles.PLAIN_STYLE);
		// The variable name comes from the os helper, so the step names the right variable for the
		// platform.
		appendText(doc, os.getPathVariableName(), DocumentStyles.BOLD_STYLE);
		appendText(doc, ".\n\n", DocumentStyles.PLAIN_STYLE);
		appendText(doc, "(6)", DocumentStyles.BOLD_STYLE);
		appendText(doc, " Restart your server, it will then wait for a connection from the ZendeNo GUI.", DocumentStyles.PLAIN_STYLE);

		// The remote session text closes the document after step 6.
		appendRemoteSessionText(doc, getRemoteSessionText(), false);

		instructionsItem.showDocument(doc);
	}

	protected String getDocumentTitle() {
		return "server configuration";
	}
}
