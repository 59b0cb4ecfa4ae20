/*
 * Remote integration for any JVM that writes no files. It only tells the user which VM parameters
 * to add after the java command. Leaving the summary step for any page but the config step builds
 * the profile label and the notice page. Going back from the config step to the summary stores the
 * built AgentConfig and takes its value as the new label, so the summary must have been left once
 * before that.
 */
package com.zendeno.frontend.appserver.wizard;

import com.welneria.framework.gui.IconResource;
import com.welneria.framework.util.StringUtil;
import com.zendeno.config.AgentConfig;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.wizard.IntegrationConfig;
import com.zendeno.frontend.wizard.SetupWizard;
import com.zendeno.frontend.wizard.WizardScreen;

import javax.swing.text.DefaultStyledDocument;

public class GenericIntegrationPage extends IntegrationConfig {

    private static final IconResource INTEGRATION_ICON = DialogUtil.loadIcon("integration_generic.svg");

    /**
     * Set when the summary step is left; it is null until then and is then passed to buildConfig.
     */
    private String profileLabel;

    public GenericIntegrationPage(String name) {
        super(name);
    }

    public void initPages(SetupWizard wizard) {
        super.initPages(wizard);
        screens = new WizardScreen[] {
                chooseStep, serverStep, asScreen(installDirStep),
                asScreen(locateStep), summaryStep, configStep
            };
    }

    @Override
    public IconResource getIcon() {
        return INTEGRATION_ICON;
    }

    @Override
    public boolean onPageChanged(String fromName, String toName) {
        // fromName and toName are compared with equals, so neither may be null.
        if (fromName.equals(summaryStep.getName()) && !toName.equals(configStep.getName())) {
            // The label takes the form "<plain-text title> on <host label>".
            profileLabel = StringUtil.toPlainText(getTitle()) + " on " + getHostLabel();
            buildNoticePage();
        } else if (fromName.equals(configStep.getName()) && toName.equals(summaryStep.getName())) {
            AgentConfig config = buildConfig(profileLabel, null, null);
            // The label is read back from the config so that later rebuilds of the notice show the
            // value stored in it.
            profileLabel = config.getValue();
            configStep.setConfig(config);
        }

        // Whether the page change goes ahead is left to the base class.
        return super.onPageChanged(fromName, toName);
    }

    protected String getProfileLabel() {
        return profileLabel;
    }

    protected void buildNoticePage() {
        DefaultStyledDocument doc = new DefaultStyledDocument();

        initDocument(doc);
        String vmParams = getVmParams();
        addNotice(doc, FrontendMessages.buildHtml("appserver.generic.handler.notice",
            "<p>Please insert</p><p><b>{0,comment:VM parameters}</b></p><p>into the start command of your profiled JVM right after the <b>java</b> command.</p>").format(vmParams));
        addBlock(doc, profileLabel, false);

        summaryStep.setDocument(doc);
    }
 
    @Override
    public String getTitle() {
        return FrontendMessages.getMessage("appwizard.remote.application");
    }

    @Override
    public boolean isRemote() {
        return true;
    }
}
