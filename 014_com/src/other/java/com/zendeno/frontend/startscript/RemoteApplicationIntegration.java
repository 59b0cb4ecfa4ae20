/*
 * Wizard integration for an application the user starts by hand, possibly on another host; no file
 * is edited. It shows the profiler command to insert after the java command. accepts reacts to
 * page transitions: leaving documentStyles for any page except startScriptSetup sets commandText
 * and shows the instructions. Moving from startScriptSetup to documentStyles creates session
 * settings from commandText and applies them to startScriptSetup.
 */
package com.zendeno.frontend.startscript;

import com.welneria.framework.util.StringUtils;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.integration.ServerIntegration;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;
import com.zendeno.frontend.integration.setup.ConsoleSummaryPage;
import com.zendeno.settings.SessionConfig;

import javax.swing.Icon;
import javax.swing.text.DefaultStyledDocument;

public class RemoteApplicationIntegration extends ServerIntegration
{
    public final static Icon icon = IconLoader.load("integration_remote_16.png");

    /**
     * First the label and host text, then the saved settings' name; buildInstallPath returns it,
     * so it stays null until accepts first sets it.
     */
    private String commandText;

    public RemoteApplicationIntegration(String jvmName, String actionHint, String infoLink)
    {
        super(jvmName, actionHint, infoLink);
    }

    public RemoteApplicationIntegration(String jvmName)
    {
        super(jvmName);
    }

    @Override
    public void setSession(WizardContext session)
    {
        super.setSession(session);

        // No config-file page, since nothing on disk is changed.
        subItems = new WizardPage[] { remoteSetup, localSetup, filterPage(configSetup),
                filterPage(portSetup), documentStyles, startScriptSetup };
    }

    @Override
    public Icon getIcon()
    {
        return icon;
    }

    @Override
    public boolean accepts(String from, String to)
    {
        if (from.equals(documentStyles.getName()) && !to.equals(startScriptSetup.getName())) {
            // For example "Remote application on host1", built from "remote application" and the
            // host name.
            this.commandText = StringUtils.capitalizeFirst(getServerLabel()) + " on " + getHostName();
            this.showInstructions();
        } else if (from.equals(startScriptSetup.getName()) && to.equals(documentStyles.getName())) {
            SessionConfig settings = this.createSettings(this.commandText, null, null);
            // The settings' name replaces the label, so later descriptions show the saved settings
            // name.
            this.commandText = settings.getName();
            startScriptSetup.applySession(settings);
        }

        return super.accepts(from, to);
    }

    protected String buildInstallPath()
    {
        return commandText;
    }

    protected void showInstructions()
    {
        DefaultStyledDocument document = new DefaultStyledDocument();

        describeSettings(document);
        appendStyled(document, "\n\nPlease insert\n\n", ConsoleSummaryPage.normalStyle);
        appendStyled(document, buildCommandLine(), ConsoleSummaryPage.boldStyle);
        appendStyled(document, "\n\ninto the start command of your " + getServerLabel()
                + " right after the ", ConsoleSummaryPage.normalStyle);
        appendStyled(document, "java", ConsoleSummaryPage.boldStyle);
        appendStyled(document, " command.", ConsoleSummaryPage.normalStyle);

        appendDescription(document, this.commandText, false);

        documentStyles.showDocument(document);
    }

    @Override
    public String getServerLabel()
    {
        return "remote application";
    }

    @Override
    public boolean isDeployed()
    {
        // Always reports the integration as deployed.
        return true;
    }
}
