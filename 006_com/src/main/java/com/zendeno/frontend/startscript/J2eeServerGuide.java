/*
 * Builds manual setup instructions for a server set up through a J2EE server configuration editor,
 * as a styled document with bold step numbers and values and plain prose, and hands it to the
 * summary step for display.
 */
package com.zendeno.frontend.startscript;

import static com.zendeno.frontend.integration.console.SummaryStep.BOLD_STYLE;
import static com.zendeno.frontend.integration.console.SummaryStep.PLAIN_STYLE;

import javax.swing.text.DefaultStyledDocument;

public class J2eeServerGuide extends ManualSetupGuide {

    public J2eeServerGuide(String name, String docKey, String typeId) {
        super(name, docKey, typeId);
    }

    @Override
    protected void buildContent() {
        DefaultStyledDocument doc = new DefaultStyledDocument();
        describeIntegration(doc);
        appendText(doc, "\n\n(1)", BOLD_STYLE);
        appendText(doc, " Right-click the target server in the J2EE hierarchy and choose \"Open\". The server" +
                " configuration editor will then be opened.\n\n",
                PLAIN_STYLE);
        appendText(doc, "(2)", BOLD_STYLE);
        appendText(doc, " Select the \"Environment\" tab in the server configuration editor.\n\n",
                PLAIN_STYLE);
        appendText(doc, "(3)", BOLD_STYLE);
        appendText(doc, " Open the \"Java VM arguments\" section and insert\n\n",
                PLAIN_STYLE);
        appendText(doc, getJvmArguments(), BOLD_STYLE);
        appendText(doc, "\n\ninto the text field.\n\n", PLAIN_STYLE);
        // The next free step number: with no library path the restart step is (4); otherwise steps
        // (4) and (5) are added and it becomes (6).
        int stepCount = 4;
        if (requiresLibraryPath()) {
            appendText(doc, "(4)", BOLD_STYLE);
            appendText(doc, " Open the \"Java library path\" section and insert\n\n", PLAIN_STYLE);
            // The same library path is given twice, once for the server's library path field and
            // once for the platform's environment variable.
            appendText(doc, getLibraryPath(), BOLD_STYLE);
            appendText(doc, "\n\ninto the text field, then select \"Prepend to system path\" in the" +
                    " \"Path Option\" box.\n\n", PLAIN_STYLE);
            stepCount++;
            appendText(doc, "(5)", BOLD_STYLE);
            appendText(doc, " Please add\n\n", PLAIN_STYLE);
            appendText(doc, getLibraryPath(), BOLD_STYLE);
            appendText(doc, "\n\nto the environment variable ", PLAIN_STYLE);
            appendText(doc, platform.getEnvVarName(), BOLD_STYLE);
            appendText(doc, ".\n\n", PLAIN_STYLE);
            stepCount++;
        }
        appendText(doc, "(" + stepCount + ")", BOLD_STYLE);
        appendText(doc, " Restart your server, it will then wait for a connection from the ZendeNo" +
                " GUI.",
                PLAIN_STYLE);
        // The footer note follows the restart step, and the finished document replaces whatever
        // the summary step showed before.
        appendSessionNote(doc, getFooterNote(), false);
        summaryStep.showDocument(doc);
    }

    @Override
    protected String getConfigurationName() {
        return "server configuration";
    }
}
