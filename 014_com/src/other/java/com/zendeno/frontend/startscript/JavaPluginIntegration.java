/*
 * Tells the user how to pass the profiler's VM parameters to a browser's Java plugin, reusing the
 * page flow of RemoteApplicationIntegration. showInstructions chooses Mac or Java control panel
 * wording from jvmInstall and fills in the installation key of the selected JVM. It also adds the
 * command from buildCommandLine. finishInstructions ends both variants with a browser restart step
 * and the install-path description, then shows the document on documentStyles.
 */
package com.zendeno.frontend.startscript;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.setup.ConsoleSummaryPage;

import javax.swing.Icon;
import javax.swing.text.DefaultStyledDocument;

public class JavaPluginIntegration extends RemoteApplicationIntegration
{
    /**
     * Loaded once when the class is initialised; it replaces the parent's remote-application icon.
     */
    private final static Icon pluginIcon = IconLoader.load("integration_plugin_16.png");

    public JavaPluginIntegration(String jvmName, String actionHint, String infoLink)
    {
        super(jvmName, actionHint, infoLink);
    }

    @Override
    public Icon getIcon()
    {
        return pluginIcon;
    }

    @Override
    public void setSession(WizardContext session)
    {
        // Only delegates, so the page list set by RemoteApplicationIntegration stays unchanged.
        super.setSession(session);
    }

    @Override
    protected void showInstructions()
    {
        // The installation key serves both as display text and as part of the Mac property name.
        String jreName = getJvm().getInstallation().getKey();
        DefaultStyledDocument document = new DefaultStyledDocument();

        describeSettings(document);

        if (jvmInstall.isMacOs()) {
            appendMacInstructions(document, jreName);
        } else {
            appendJavaPanelInstructions(document, jreName);
        }
    }

    private void appendJavaPanelInstructions(DefaultStyledDocument document, String jreName)
    {
        appendStyled(document, "\n\n(1)", ConsoleSummaryPage.boldStyle);
        appendStyled(document, " Open the control panel of the ", ConsoleSummaryPage.normalStyle);
        appendStyled(document, jreName, ConsoleSummaryPage.normalStyle);
        appendStyled(document, " Java plugin and activate the \"", ConsoleSummaryPage.normalStyle);
        appendStyled(document, "Java", ConsoleSummaryPage.boldStyle);
        appendStyled(document, "\" tab.", ConsoleSummaryPage.normalStyle);

        appendStyled(document, " Then click the button to show the applet runtime settings.",
                     ConsoleSummaryPage.normalStyle);

        appendStyled(document, "\n\n(2)", ConsoleSummaryPage.boldStyle);
        appendStyled(document, " Please enter\n\n", ConsoleSummaryPage.normalStyle);
        // Backslashes become forward slashes, so "a\b" is shown as "a/b".
        appendStyled(document, buildCommandLine().replace('\\', '/'), ConsoleSummaryPage.boldStyle);
        appendStyled(document, "\n\ninto the \"", ConsoleSummaryPage.normalStyle);
        appendStyled(document, "Java Runtime Parameters", ConsoleSummaryPage.boldStyle);
        appendStyled(document, "\" column of the default Java VM.", ConsoleSummaryPage.normalStyle);

        appendStyled(document, " Please make sure not to use quotes in the value your enter or the plugin will "
                               + "crash. Paths with spaces or any faulty parameters will also lead to crashes.",
                     ConsoleSummaryPage.normalStyle);

        finishInstructions(document);
    }

    private void appendMacInstructions(DefaultStyledDocument document, String jreName)
    {
        appendStyled(document, "\n\n(1)", ConsoleSummaryPage.boldStyle);
        appendStyled(document, " Edit the file ", ConsoleSummaryPage.normalStyle);
        appendStyled(document, "~/Library/Caches/Java/deployment.properties", ConsoleSummaryPage.boldStyle);

        appendStyled(document, "\n\n(2)", ConsoleSummaryPage.boldStyle);
        appendStyled(document, " Locate the property ", ConsoleSummaryPage.normalStyle);
        // With an installation key of "1.8", for example, the property shown is
        // "deployment.javapi.jre.1.8.args".
        appendStyled(document, "deployment.javapi.jre." + jreName + ".args", ConsoleSummaryPage.boldStyle);
        appendStyled(document, " and add\n\n", ConsoleSummaryPage.normalStyle);
        appendStyled(document, buildCommandLine().replace('\\', '/'), ConsoleSummaryPage.boldStyle);
        appendStyled(document, "\n\nto it.", ConsoleSummaryPage.normalStyle);

        finishInstructions(document);
    }

    private void finishInstructions(DefaultStyledDocument document)
    {
        // Fixed at step 3, since both instruction variants add exactly two numbered steps before
        // this one.
        appendStyled(document, "\n\n(" + 3 + ")", ConsoleSummaryPage.boldStyle);
        appendStyled(document, " Please restart your browser so that the changes can take effect.",
                     ConsoleSummaryPage.normalStyle);

        // buildInstallPath returns the commandText set in accepts; false is passed as the backup
        // flag.
        appendDescription(document, buildInstallPath(), false);

        documentStyles.showDocument(document);
    }

    @Override
    public String getServerLabel()
    {
        return "Java plugin";
    }

    @Override
    protected boolean shouldConvertPaths()
    {
        // Paths in the command are not converted for this integration.
        return false;
    }
}
