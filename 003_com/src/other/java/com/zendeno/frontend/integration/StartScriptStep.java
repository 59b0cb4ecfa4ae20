/*
 * A file locator step that asks for the start script of the server described by an
 * IntegrationConfig. createContent adds the usual script name, when one is given, and a note that
 * the chosen script stays unchanged, with an extra sentence for remote servers. The file filter
 * takes its script suffixes from the remote machine when there is one, and from FeatureFlags
 * otherwise. printSummary repeats the usual script name on the console.
 */
package com.zendeno.frontend.integration;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.MultilineLabel;
import com.install4j.api.screens.Console;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.wizard.IntegrationConfig;
import com.zendeno.frontend.wizard.SetupWizard;
import com.zendeno.platform.FeatureFlags;
import com.zendeno.platform.RemoteMachine;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class StartScriptStep extends FileLocatorStep {
    private static final String CLASS_NAME = StartScriptStep.class.getName();

    private IntegrationConfig integrationConfig;
    private String usualScript;

    public StartScriptStep(SetupWizard wizard, IntegrationConfig integrationConfig, String usualScript) {
        super(wizard, CLASS_NAME);
        this.integrationConfig = integrationConfig;
        // Both fields are set before init(), so the label methods find them if init() calls them;
        // usualScript may be null.
        this.usualScript = usualScript;
        init();
    }

    @Override
    public String getIndexLabel() {
        return FrontendMessages.getMessage("locate.start.script.label");
    }

    @Override
    protected String getInvalidFileAlert() {
        return FrontendMessages.getMessage("select.valid.start.script.alert");
    }

    @Override
    protected String getTitle() {
        return FrontendMessages.getMessage("locate.start.script.label");
    }

    @Override
    protected String getBelowLabel() {
        return FrontendMessages.getMessage("locate.start.script.for.0.below", new Object[]{integrationConfig.getDisplayName()});
    }

    @Override
    protected String getLocateLabel() {
        return FrontendMessages.getMessage("locate.start.script.for.0", new Object[]{integrationConfig.getDisplayName()});
    }

    @Override
    protected String getChooseLabel() {
        // Unlike the other labels, this uses the generic choose key with only the display name.
        return FrontendMessages.getMessage("choose.0", new Object[]{integrationConfig.getDisplayName()});
    }

    @Override
    protected String getEnterLabel() {
        return FrontendMessages.getMessage("enter.start.script.for.0", new Object[]{integrationConfig.getDisplayName()});
    }

    @Override
    protected boolean isFileChooser() {
        return true;
    }

    @Override
    public JPanel createContent() {
        JPanel panel = super.createContent();
        // A null usualScript leaves out the usual script row; printSummary makes the same check.
        if (usualScript != null) {
            panel.add(new JLabel(FrontendMessages.getMessage("usual.start.script.label")));
            panel.add(SwingLafUtils.makeBold(new JLabel(usualScript)), "gapleft 15");
        }
        // The remote sentence is added only when the wizard has a remote server.
        panel.add(new MultilineLabel(FrontendMessages.getText("integration.generated.start.script", "The chosen startup script will not be modified. A new startup script for profiling will be generated in the same directory.") + (getWizard().getRemoteServer() == null ? "" :
                FrontendMessages.getText("integration.remote.start.script", "The start script has to be from the remote computer, you either have to mount a writable drive to the remote computer or copy it to your local computer so that you can enter it in the above text field."))), "growx");
        return panel;
    }

    @Override
    protected MultiFileFilter createFileFilter() {
        RemoteMachine remoteMachine = getWizard().getRemoteServer();
        // A remote machine supplies its own suffixes, so a remote target on another platform gets
        // the suffixes for that platform instead of the local ones.
        return new MultiFileFilter(remoteMachine == null ? FeatureFlags.getScriptSuffixes() : remoteMachine.getScriptSuffixes(), FrontendMessages.getMessage("file.type.startup.scripts"));
    }

    @Override
    protected void printSummary(Console console) {
        super.printSummary(console);
        if (usualScript != null) {
            console.println();
            console.println(FrontendMessages.getMessage("usual.start.script.console", new Object[]{usualScript}));
        }
    }
}
