/*
 * Integrates an arbitrary application without writing a script: it shows the VM parameters the
 * user must add after the java command, and then creates a session for that application. accepts
 * drives both steps. Moving from textStyles to any page but sessionHelper computes the session
 * title and shows the notice. Moving from sessionHelper to textStyles builds the session under
 * that title. The vmParams field holds this session title, not the parameters.
 */
package com.zendeno.frontend.appserver.config;

import com.welneria.framework.listener.ListUtil;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.agent.wizard.AppServerIntegration;
import com.zendeno.frontend.agent.wizard.ConfigFileUtil;
import com.zendeno.frontend.agent.wizard.IntegrationWizard;
import com.zendeno.settings.SessionConfig2;

import javax.swing.Icon;
import javax.swing.text.DefaultStyledDocument;

public class GenericApplication extends AppServerIntegration {
    public static final Icon remoteIntegrationIcon = DialogUtil.loadIcon("integration_remote_16.png");

    private String vmParams;

    public GenericApplication(String key) {
        super(key);
    }

    @Override
    public void setProject(IntegrationWizard wizard) {
        super.setProject(wizard);
        components = new ConfigFileUtil[]{launchSettings, scriptSettings, filterStartScript(startScript),
                                          filterPortSettings(portSettings), textStyles, sessionHelper};
    }

    @Override
    public Icon getIcon() {
        return remoteIntegrationIcon;
    }

    @Override
    public boolean accepts(String from, String to) {
        if (from.equals(textStyles.getName()) && !to.equals(sessionHelper.getName())) {
            // The title is the display name passed through ListUtil.capitalizeFirst, followed by "
            // on " and the host for the session.
            vmParams = ListUtil.capitalizeFirst(getDisplayName()) + " on " + getHostForSession();
            writeNotice();            
        } else if (from.equals(sessionHelper.getName()) && to.equals(textStyles.getName())) {
            SessionConfig2 session = buildSession(vmParams, null, null);
            // Keeps the name the session actually received, which getSessionTitle then returns.
            vmParams = session.getName();
            sessionHelper.setSession(session);
        }
        return super.accepts(from, to);
    }

    protected String getSessionTitle() {
        return vmParams;
    }

    protected void writeNotice() {
        DefaultStyledDocument document = new DefaultStyledDocument();
        // The settings summary comes first, and the insertion instructions follow it in the same
        // document.
        describeSettings(document);

        appendMarkup(document, FrontendMessages.buildHtml("appserver.generic.handler.notice", "<p>Please insert</p><p>" +
                "<b>{0,comment:VM parameters}</b></p><p>into the start command of your profiled JVM right after " +
                "the <b>java</b> command.</p>").format(buildStartCommand()));
        showNoticeOrConsole(document, vmParams, false);
        textStyles.showDocument(document);
    }

    @Override
    public String getDisplayName() {
        return FrontendMessages.getMessage("appwizard.remote.application");
    }

    @Override
    public boolean requiresRestart() {
        return true;
    }
}
