/*
 * Instruction page for a service run by jsvc: it tells the user to put the profiler command from
 * buildCommandLine into the start script, right after the jsvc command. It then shows the text on
 * documentStyles, using the page flow and service icon of BaseServiceIntegration.
 */
package com.zendeno.frontend.startscript;

import com.zendeno.frontend.integration.setup.ConsoleSummaryPage;

import javax.swing.text.DefaultStyledDocument;

public class JsvcIntegration extends BaseServiceIntegration
{
    public JsvcIntegration(String jvmName)
    {
        super(jvmName);
    }

    @Override
    protected void showInstructions()
    {
        DefaultStyledDocument document = new DefaultStyledDocument();
        // Built once before the text is assembled and reused only for the bold command line.
        String cmd = buildCommandLine();

        describeSettings(document);

        appendStyled(document, "\n\nPlease insert\n\n", ConsoleSummaryPage.normalStyle);
        appendStyled(document, cmd, ConsoleSummaryPage.boldStyle);
        appendStyled(document, "\n\ninto your start script right after the ", ConsoleSummaryPage.normalStyle);
        appendStyled(document, "jsvc", ConsoleSummaryPage.boldStyle);
        appendStyled(document, " command.\n\n", ConsoleSummaryPage.normalStyle);

        appendDescription(document, buildInstallPath(), false);

        documentStyles.showDocument(document);
    }

    @Override
    public String getServerLabel()
    {
        return "jsvc service";
    }

    @Override
    protected String getStartCommandLabel()
    {
        // Replaces the inherited start command wording with "start script".
        return "start script";
    }
}
