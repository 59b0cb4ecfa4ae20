package com.zendeno.frontend.startscript;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.integration.console.SummaryStep;

import javax.swing.Icon;
import javax.swing.text.DefaultStyledDocument;

/**
 * Generic application variant for the browser Java plugin, with steps that differ between macOS
 * and other systems.
 */
public class JavaBrowserPlugin extends GenericApplication {
    private static final Icon pluginIcon = FrontendUtil.loadImage("integration_plugin_16.png");

    public JavaBrowserPlugin(String name, String vendor, String version) {
        super(name, vendor, version);
    }

    @Override
    public Icon getIcon() {
        return pluginIcon;
    }

    @Override
    protected void updateSummary() {
        // The key of the selected JVM version is the name shown to the user and part of the macOS
        // property name.
        String jreName = getSettings().getSelectedVersion().getKey();
        DefaultStyledDocument doc = new DefaultStyledDocument();

        describeIntegration(doc);
        if (platform.isMacOs()) {
            appendMacInstructions(doc, jreName);
        } else {
            appendJavaPanelInstructions(doc, jreName);
        }
    }

    private void appendJavaPanelInstructions(DefaultStyledDocument doc, String jreName) {
        appendText(doc, "\n\n(1)", SummaryStep.BOLD_STYLE);
        appendText(doc, " Open the control panel of the ", SummaryStep.PLAIN_STYLE);
        appendText(doc, jreName, SummaryStep.PLAIN_STYLE);
        appendText(doc, " Java plugin and activate the \"", SummaryStep.PLAIN_STYLE);
        appendText(doc, "Java", SummaryStep.BOLD_STYLE);
        appendText(doc, "\" tab.", SummaryStep.PLAIN_STYLE);
        appendText(doc, " Then click the button to show the applet runtime settings.", SummaryStep.PLAIN_STYLE);

        appendText(doc, "\n\n(2)", SummaryStep.BOLD_STYLE);
        appendText(doc, " Please enter\n\n", SummaryStep.PLAIN_STYLE);
        // Backslashes become forward slashes so Windows paths go into the plugin parameter unchanged.
        appendText(doc, getLaunchCommand().replace('\\', '/'), SummaryStep.BOLD_STYLE);
        appendText(doc, "\n\ninto the \"", SummaryStep.PLAIN_STYLE);
        appendText(doc, "Java Runtime Parameters", SummaryStep.BOLD_STYLE);
        appendText(doc, "\" column of the default Java VM.", SummaryStep.PLAIN_STYLE);
        appendText(doc, " Please make sure not to use quotes in the value your enter or the plugin will "
                + "crash. Paths with spaces or any faulty parameters will also lead to crashes.", SummaryStep.PLAIN_STYLE);

        finishInstructions(doc);
    }

    private void appendMacInstructions(DefaultStyledDocument doc, String jreName) {
        appendText(doc, "\n\n(1)", SummaryStep.BOLD_STYLE);
        appendText(doc, " Edit the file ", SummaryStep.PLAIN_STYLE);
        appendText(doc, "~/Library/Caches/Java/deployment.properties", SummaryStep.BOLD_STYLE);

        appendText(doc, "\n\n(2)", SummaryStep.BOLD_STYLE);
        appendText(doc, " Locate the property ", SummaryStep.PLAIN_STYLE);
        appendText(doc, "deployment.javapi.jre." + jreName + ".args", SummaryStep.BOLD_STYLE);
        appendText(doc, " and add\n\n", SummaryStep.PLAIN_STYLE);
        appendText(doc, getLaunchCommand().replace('\\', '/'), SummaryStep.BOLD_STYLE);
        appendText(doc, "\n\nto it.", SummaryStep.PLAIN_STYLE);

        finishInstructions(doc);
    }

    private void finishInstructions(DefaultStyledDocument doc) {
        appendText(doc, "\n\n(3)", SummaryStep.BOLD_STYLE);
        appendText(doc, " Please restart your browser so that the changes can take effect.", SummaryStep.PLAIN_STYLE);
        appendSessionNote(doc, scriptTitle, false);

        documentStyles.showDocument(doc);
    }

    @Override
    public String getServerName() {
        return "Java plugin";
    }
}
