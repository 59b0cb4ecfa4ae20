package com.zendeno.frontend.startscript;

import com.zendeno.frontend.integration.console.SummaryStep;

import javax.swing.text.DefaultStyledDocument;

/**
 * Same hand-insert instructions as the generic application, but for a jsvc start script.
 */
public class JsvcService extends GenericApplication {

    public JsvcService(String name) {
        super(name);
    }

    @Override
    protected void updateSummary() {
        DefaultStyledDocument doc = new DefaultStyledDocument();

        describeIntegration(doc);
        appendText(doc, "\n\nPlease insert\n\n", SummaryStep.PLAIN_STYLE);
        appendText(doc, getLaunchCommand(), SummaryStep.BOLD_STYLE);
        appendText(doc, "\n\ninto your start script right after the ", SummaryStep.PLAIN_STYLE);
        appendText(doc, "jsvc", SummaryStep.BOLD_STYLE);
        appendText(doc, " command.\n\n", SummaryStep.PLAIN_STYLE);
        appendSessionNote(doc, scriptTitle, false);

        documentStyles.showDocument(doc);
    }

    @Override
    public String getServerName() {
        return "jsvc service";
    }

    @Override
    protected String getStartCommandName() {
        return "start script";
    }
}
