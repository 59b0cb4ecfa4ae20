/*
 * Provides a manual setup variant that changes no file. Its instructions page lists four numbered
 * steps for pasting the generated JVM arguments into a server configuration editor. The document
 * is built fresh on each call and handed to documentStyles for display.
 */
package com.zendeno.frontend.startscript;

import com.zendeno.frontend.integration.setup.ConsoleSummaryPage;

import javax.swing.text.DefaultStyledDocument;

public class ManualServerConfig extends BaseServiceIntegration {

    public ManualServerConfig(String name, String javaArgsVar, String configFileName) {
        super(name, javaArgsVar, configFileName);
    }

    @Override
    protected void showConfigInstructions() {
        DefaultStyledDocument doc = new DefaultStyledDocument();
        describeSettings(doc);
        appendStyled(doc, "\n\n(1)", ConsoleSummaryPage.boldStyle);
        appendStyled(doc, " Right-click the target server in the J2EE hierarchy and choose \"Open\". The server configuration editor will then be opened.\n\n", ConsoleSummaryPage.normalStyle);
        appendStyled(doc, "(2)", ConsoleSummaryPage.boldStyle);
        appendStyled(doc, " Select the \"Environment\" tab in the server configuration editor.\n\n", ConsoleSummaryPage.normalStyle);
        appendStyled(doc, "(3)", ConsoleSummaryPage.boldStyle);
        appendStyled(doc, " Open the \"Java VM arguments\" section and insert\n\n", ConsoleSummaryPage.normalStyle);
        // The generated JVM arguments appear in bold between the step texts so the user can copy
        // them into the field.
        appendStyled(doc, buildCommandLine(), ConsoleSummaryPage.boldStyle);
        appendStyled(doc, "\n\ninto the text field.\n\n", ConsoleSummaryPage.normalStyle);
        appendStyled(doc, "(4)", ConsoleSummaryPage.boldStyle);
        appendStyled(doc, " Restart your server, it will then wait for a connection from the ZendeNo GUI.", ConsoleSummaryPage.normalStyle);
        // The session description is appended after the last step.
        appendDescription(doc, getSessionDescription(), false);
        documentStyles.showDocument(doc);
    }

    @Override
    protected String getConfigurationName() {
        return "server configuration";
    }

}
