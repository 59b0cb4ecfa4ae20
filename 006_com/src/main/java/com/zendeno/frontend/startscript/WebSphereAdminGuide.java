/*
 * Builds manual setup instructions for a WebSphere server set up through its administrative
 * console. Six fixed steps cover the command line arguments, boot class path and JIT setting,
 * followed by an optional library path step and a final apply-and-restart step. The styled
 * document uses bold for numbers and values and is shown by the summary step.
 */
package com.zendeno.frontend.startscript;

import static com.zendeno.frontend.integration.console.SummaryStep.BOLD_STYLE;
import static com.zendeno.frontend.integration.console.SummaryStep.PLAIN_STYLE;

import javax.swing.text.DefaultStyledDocument;

public class WebSphereAdminGuide extends ManualSetupGuide {

    public WebSphereAdminGuide(String name, String docKey, String typeId) {
        super(name, docKey, typeId);
    }

    @Override
    protected void buildContent() {
        DefaultStyledDocument doc = new DefaultStyledDocument();
        describeIntegration(doc);
        appendText(doc, "\n\n(1)", BOLD_STYLE);
        appendText(doc, " Start the WebSphere Admin Service and then the WebSphere Administrative Console.\n\n",
                PLAIN_STYLE);
        appendText(doc, "(2)", BOLD_STYLE);
        appendText(doc, " Select the server that you want to profile.\n\n",
                PLAIN_STYLE);
        appendText(doc, "(3)", BOLD_STYLE);
        appendText(doc, " Select the \"JVM Settings\" tab on the right hand side, scroll down and click on" +
                " the button \"Advanced JVM Settings\".\n\n",
                PLAIN_STYLE);
        appendText(doc, "(4)", BOLD_STYLE);
        appendText(doc, " In the command line arguments field, insert\n\n",
                PLAIN_STYLE);
        // Command line and boot class path values come from separate inherited getters and go into
        // two different console fields.
        appendText(doc, getCommandLineArguments(), BOLD_STYLE);
        appendText(doc, "\n\n", PLAIN_STYLE);
        appendText(doc, "(5)", BOLD_STYLE);
        appendText(doc, " In the boot class path (append) field, insert\n\n",
                PLAIN_STYLE);
        appendText(doc, getBootClassPathArguments(), BOLD_STYLE);
        appendText(doc, "\n\n", PLAIN_STYLE);
        appendText(doc, "(6)", BOLD_STYLE);
        appendText(doc, " Select the \"Disable JIT\" checkbox\n\n",
                PLAIN_STYLE);
        // Six steps are fixed, so the last step is (7), or (8) when the library path step is
        // inserted as (7).
        int stepCount = 7;
        if (requiresLibraryPath()) {
            appendText(doc, "(7)", BOLD_STYLE);
            appendText(doc, " Add\n\n", PLAIN_STYLE);
            appendText(doc, getLibraryPath(), BOLD_STYLE);
            appendText(doc, "\n\nto the environment variable ", PLAIN_STYLE);
            // The variable name comes from the platform object rather than being fixed here.
            appendText(doc, platform.getEnvVarName(), BOLD_STYLE);
            appendText(doc, ".\n\n", PLAIN_STYLE);
            stepCount++;
        }
        appendText(doc, "(" + stepCount + ")", BOLD_STYLE);
        appendText(doc, " Click on the \"Apply\" button to save the changes and restart your server, it will" +
                " then wait for a connection from the ZendeNo GUI.",
                PLAIN_STYLE);
        appendSessionNote(doc, getFooterNote(), false);
        // Replaces whatever document the summary step showed before and scrolls it to the top.
        summaryStep.showDocument(doc);
    }

    @Override
    protected String getConfigurationName() {
        return "server configuration";
    }
}
