/*
 * Builds and shows an eight-step manual setup guide for a server managed through an administrative
 * console. The steps are: add the install directory to the OS path variable, insert agent
 * arguments into the command-line field, append the agent path to the boot class path, disable
 * JIT, and restart. The steps use buildAgentArgs and getAgentPath, not the buildJvmArgs used by
 * the other GenericServerIntegration subclasses here. The document ends with the inherited remote
 * session text and is handed to instructionsItem.
 */
package com.zendeno.frontend.integration.wizard2;

import com.zendeno.frontend.integration.wizard.DocumentStyles;

import javax.swing.text.DefaultStyledDocument;

public class WebSphereAdvancedIntegration extends GenericServerIntegration {

	public WebSphereAdvancedIntegration(String subType, String fallbackLabel, String szUrl) {
		super(subType, fallbackLabel, szUrl);
	}

	/**
	 * Each step label is bold and followed by plain text. Step text ends with blank lines so that
	 * the next label starts a new paragraph.
	 */
	protected void writeDocument() {
		DefaultStyledDocument doc = new DefaultStyledDocument();

		appendDescription(doc);
		appendText(doc, "\n\n(1)", DocumentStyles.BOLD_STYLE);
		appendText(doc, " Add\n\n", DocumentStyles.PLAIN_STYLE);
		appendText(doc, getInstallDir(), DocumentStyles.BOLD_STYLE);
		appendText(doc, "\n\nto the environment variable ", DocumentStyles.PLAIN_STYLE);
		appendText(doc, os.getPathVariableName(), DocumentStyles.BOLD_STYLE);
		appendText(doc, ".", DocumentStyles.PLAIN_STYLE);
		appendText(doc, "\n\n(2)", DocumentStyles.BOLD_STYLE);
		appendText(doc, " Start the WebSphere Admin Service and then the WebSphere Administrative Console.\n\n", DocumentStyles.PLAIN_STYLE);
		appendText(doc, "(3)", DocumentStyles.BOLD_STYLE);
		appendText(doc, " Select the server that you want to profile.\n\n", DocumentStyles.PLAIN_STYLE);
		appendText(doc, "(4)", DocumentStyles.BOLD_STYLE);
		appendText(doc, " Select the \"JVM Settings\" tab on the right hand side, scroll down and click on the button \"Advanced JVM Settings\".\n\n", DocumentStyles.PLAIN_STYLE);
		appendText(doc, "(5)", DocumentStyles.BOLD_STYLE);
		appendText(doc, " In the command line arguments field, insert\n\n", DocumentStyles.PLAIN_STYLE);
		// The arguments come from buildAgentArgs, and the agent path for the boot class path is
		// added separately in step 6, so both steps are needed together.
		appendText(doc, buildAgentArgs(), DocumentStyles.BOLD_STYLE);
		appendText(doc, "\n\n", DocumentStyles.PLAIN_STYLE);
		appendText(doc, "(6)", DocumentStyles.BOLD_STYLE);
		appendText(doc, " In the boot class path (append) field, insert\n\n", DocumentStyles.PLAIN_STYLE);
		appendText(doc, getAgentPath(), DocumentStyles.BOLD_STYLE);
		appendText(doc, "\n\n", DocumentStyles.PLAIN_STYLE);
		appendText(doc, "(7)", DocumentStyles.BOLD_STYLE);
		appendText(doc, " Select the \"Disable JIT\" checkbox\n\n", DocumentStyles.PLAIN_STYLE);
		appendText(doc, "(8)", DocumentStyles.BOLD_STYLE);
		appendText(doc, " Click on the \"Apply\" button to save the changes and restart your server, it will then wait for a connection from the ZendeNo GUI.", DocumentStyles.PLAIN_STYLE);

		// Passing false matches the other server integrations in this package.
		appendRemoteSessionText(doc, getRemoteSessionText(), false);

		instructionsItem.showDocument(doc);
	}

	protected String getDocumentTitle() {
		return "server configuration";
	}
}
