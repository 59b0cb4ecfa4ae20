/*
 * Browser Java plugin integration that is not auto-configured. Instead, it builds a styled
 * document of numbered manual steps and shows it on the instruction page. The wording of the steps
 * depends on the plugin's JVM version string: which control panel tab to open, whether an extra
 * button must be clicked, and whether the parameters go in a text field or a table column. Later
 * steps give the JVM arguments, the native library path for the OS environment variable, and a
 * browser restart, followed by the remote session text.
 */
package com.zendeno.frontend.integration.wizard2;

import com.zendeno.frontend.FrontendUtil;

import com.zendeno.frontend.integration.appserver.WizardDialog;
import com.zendeno.frontend.integration.wizard.DocumentStyles;

import javax.swing.Icon;
import javax.swing.text.DefaultStyledDocument;

public class BrowserPluginIntegration extends RemoteApplicationIntegration {
    /**
     * Loaded once when the class loads and shared by all instances.
     */
    private static final Icon pluginIcon = FrontendUtil.loadImage("integration_plugin_16.png");

    public BrowserPluginIntegration(String name) {
        super(name);
    }

    public BrowserPluginIntegration(String name, String host, String port) {
        super(name, host, port);
    }

    public Icon getIcon() {
        return pluginIcon;
    }

    public void initialize(WizardDialog wizardDialog) {
        super.initialize(wizardDialog);
    }

    protected void showInstructions() {
        String jvmVersion = jvm.getVersion().getValue();
        // Prefix checks on the version string: "1.3.1" sets both flags, "1.4.2" sets only jvm14,
        // and "1.5.0" sets neither. So jvm14 means "1.4 or older".
        boolean jvm12or13 = jvmVersion.startsWith("1.2") || jvmVersion.startsWith("1.3");
        boolean jvm14 = jvm12or13 || jvmVersion.startsWith("1.4");

        DefaultStyledDocument doc = new DefaultStyledDocument();
        appendDescription(doc);
        appendText(doc, "\n\n(1)", DocumentStyles.BOLD_STYLE);
        appendText(doc, " Open the control panel of the ", DocumentStyles.PLAIN_STYLE);
        appendText(doc, jvmVersion, DocumentStyles.PLAIN_STYLE);
        appendText(doc, " Java plugin and activate the \"", DocumentStyles.PLAIN_STYLE);
        // Traced: "1.3.1" gives "Basic", "1.4.2" gives "Advanced", and "1.5.0" gives "Java".
        String tabTitle = jvm12or13 ? "Basic" : jvm14 ? "Advanced" : "Java";
        appendText(doc, tabTitle, DocumentStyles.BOLD_STYLE);
        appendText(doc, "\" tab.", DocumentStyles.PLAIN_STYLE);
        // Only versions newer than 1.4 need the extra click to reach the runtime settings.
        if (!jvm14) {
            appendText(doc, " Then click the button to show the applet runtime settings.", DocumentStyles.PLAIN_STYLE);
        }
        appendText(doc, "\n\n(2)", DocumentStyles.BOLD_STYLE);
        appendText(doc, " Please enter\n\n", DocumentStyles.PLAIN_STYLE);
        // Backslashes become forward slashes, for example C:\a\b becomes C:/a/b.
        appendText(doc, buildJvmArgs().replace('\\', '/'), DocumentStyles.BOLD_STYLE);
        appendText(doc, "\n\ninto the \"", DocumentStyles.PLAIN_STYLE);
        appendText(doc, "Java Runtime Parameters", DocumentStyles.BOLD_STYLE);
        // Matches the control panel layout chosen above: a text field up to 1.4, a table column
        // after it.
        if (jvm14)
            appendText(doc, "\" text field.", DocumentStyles.PLAIN_STYLE);
        else
            appendText(doc, "\" column of the default Java VM.", DocumentStyles.PLAIN_STYLE);

        appendText(doc, " Please make sure not to use quotes in the value your enter" +
                " or the plugin will crash. Paths with spaces or any faulty parameters will also lead to crashes.", DocumentStyles.PLAIN_STYLE);
        appendText(doc, "\n\n(3)", DocumentStyles.BOLD_STYLE);
        appendText(doc, " Please add\n\n", DocumentStyles.PLAIN_STYLE);
        appendText(doc, getNativeLibraryPath(), DocumentStyles.BOLD_STYLE);
        appendText(doc, "\n\nto the environment variable ", DocumentStyles.PLAIN_STYLE);
        appendText(doc, os.getEnvVariableName(), DocumentStyles.BOLD_STYLE);
        appendText(doc, ".", DocumentStyles.PLAIN_STYLE);
        appendText(doc, "\n\n(4)", DocumentStyles.BOLD_STYLE);
        appendText(doc, " Please restart your browser so that the changes can take effect.", DocumentStyles.PLAIN_STYLE);
        // Adds the remote session text for the current session name to the document.
        appendRemoteSessionText(doc, getSessionName(), false);
        instructionPage.showDocument(doc);
    }

    protected String getServerLabel() {
        return "Java plugin";
    }

    protected boolean isAutoConfigurable() {
        return false;
    }
}
