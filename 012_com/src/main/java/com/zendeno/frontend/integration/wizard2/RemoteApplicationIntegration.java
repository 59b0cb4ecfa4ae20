/*
 * Handles an application on another machine, for which nothing is written to disk; the user gets
 * written instructions instead. onStateChanged reacts to two wizard transitions. Leaving the
 * summary page for any page other than session settings builds a session name from the server
 * label and host and shows the instructions. Going from session settings to the summary page
 * creates the session without a script argument and hands it to the session settings page. In both
 * cases the superclass decides the transition's result.
 */
package com.zendeno.frontend.integration.wizard2;

import com.zendeno.frontend.FrontendUtil;

import com.welneria.framework.platform.StringUtils;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.integration.appserver.AppServerIntegration;
import com.zendeno.frontend.integration.appserver.IntegrationItem;
import com.zendeno.frontend.integration.appserver.WizardDialog;
import com.zendeno.frontend.integration.wizard.DocumentStyles;

import javax.swing.Icon;
import javax.swing.text.DefaultStyledDocument;

public class RemoteApplicationIntegration extends AppServerIntegration {
    public static final Icon REMOTE_ICON = FrontendUtil.loadImage(
        "integration_remote_16.png");


    /**
     * Null until the summary page is first left; afterwards it holds the name shown in the
     * instructions and, once a session is created, that session's name.
     */
    private String sessionName;

    public RemoteApplicationIntegration(String type, String offlineConfigId, String oldType) {
        super(type, offlineConfigId, oldType);
    }

    public RemoteApplicationIntegration(String type) {
        super(type);
    }

    public void initialize(WizardDialog parentComponent) {
        super.initialize(parentComponent);

        // Page order for the wizard; unlike the local integrations there is no page for choosing a
        // start script.
        items = new IntegrationItem[] {
            remote, installation, jvm, port, startupMode, configSettings, summaryPage, 
            sessionSettings
        };
    }

    public Icon getIcon() {
        return REMOTE_ICON;
    }

    public boolean onStateChanged(String currentState, String newState) {
        if (currentState.equals(summaryPage.getName()) && !newState.equals(sessionSettings.getName())) {
            // Built from getServerLabel passed through StringUtils.prefixWithArticle, followed by
            // " on " and the host, so subclasses that change the label change this name too.
            sessionName = StringUtils.prefixWithArticle(getServerLabel()) + " on " + getHost();
            showInstructions();
        } else if (currentState.equals(sessionSettings.getName())
                   && newState.equals(summaryPage.getName())) {
            // No script argument is passed, since the remote application is started by the user's
            // own command.
            SessionConfig2 session = createSession(sessionName, null, null);
            sessionName = session.getName();
            sessionSettings.setSession(session);
        }

        // Runs for every transition, including the two handled above, so the superclass result is
        // always the one returned.
        return super.onStateChanged(currentState, newState);
    }

    protected String getSessionName() {
        return sessionName;
    }

    /**
     * Fills a new styled document with the description, then two numbered steps: insert the JVM
     * arguments right after "java", and add the installation directory to the platform's
     * environment variable. The remote session text and the summary follow.
     */
    protected void showInstructions() {
        DefaultStyledDocument document = new DefaultStyledDocument();

        appendDescription(document);

        appendText(document, "\n\n(1)", DocumentStyles.BOLD);
        appendText(document, " Please insert\n\n", DocumentStyles.NORMAL);
        appendText(document, buildJvmArgs(), DocumentStyles.BOLD);
        appendText(document, "\n\ninto the start command of your " + getServerLabel()
                   + " right after the ", DocumentStyles.NORMAL);
        appendText(document, "java", DocumentStyles.BOLD);
        appendText(document, " command.\n\n", DocumentStyles.NORMAL);

        appendText(document, "(2)", DocumentStyles.BOLD);
        appendText(document, " Please add\n\n", DocumentStyles.NORMAL);
        appendText(document, getInstallDir(), DocumentStyles.BOLD);
        appendText(document, "\n\nto the environment variable ", DocumentStyles.NORMAL);
        appendText(document, os.getEnvVariableName(), DocumentStyles.BOLD);
        appendText(document, ".", DocumentStyles.NORMAL);

        appendRemoteSessionText(document, sessionName, false);
        summaryPage.appendSummary(document);
    }

    protected String getServerLabel() {
        return "remote application";
    }

    public boolean isOfflineCapable() {
        return true;
    }
}
