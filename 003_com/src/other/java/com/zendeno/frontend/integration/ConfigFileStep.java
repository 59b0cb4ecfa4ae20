/*
 * A file locator step that asks for an application server's config file. A ConfigFilePage supplies
 * the display name, the usual file name and the accepted file names. createContent adds the usual
 * name, an optional warning and a note about the generated file to the inherited panel;
 * printSummary and confirmWarning do the same on the console. Subclasses change these texts
 * through getUsualFileNameLabel, getGeneratedFileNote and getWarningText.
 */
package com.zendeno.frontend.integration;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.MultilineLabel;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.wizard.SetupWizard;
import com.zendeno.frontend.appserver.wizard.ConfigFilePage;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ConfigFileStep extends FileLocatorStep {
    private static final String CLASS_NAME = ConfigFileStep.class.getName();

    protected ConfigFilePage configFile;

    public ConfigFileStep(SetupWizard wizard, ConfigFilePage configFile) {
        super(wizard, CLASS_NAME);
        // Assigned before init(), so the label and filter methods, which dereference configFile,
        // find it set if init() calls them.
        this.configFile = configFile;
        init();
    }

    @Override
    public String getIndexLabel() {
        return FrontendMessages.getMessage("locate.config.file.index.label");
    }

    @Override
    protected String getInvalidFileAlert() {
        return FrontendMessages.getMessage("select.valid.config.file.alert");
    }

    @Override
    protected String getTitle() {
        return FrontendMessages.getMessage("locate.config.file.label");
    }

    @Override
    protected String getBelowLabel() {
        return FrontendMessages.getMessage("locate.config.file.for.0.below", new Object[]{configFile.getDisplayName()});
    }

    @Override
    protected String getLocateLabel() {
        return FrontendMessages.getMessage("locate.config.file.for.0", new Object[]{configFile.getDisplayName()});
    }

    @Override
    protected String getChooseLabel() {
        return FrontendMessages.getMessage("choose.config.file.for.0", new Object[]{configFile.getDisplayName()});
    }

    @Override
    protected String getEnterLabel() {
        return FrontendMessages.getMessage("enter.config.file.for.0", new Object[]{configFile.getDisplayName()});
    }

    @Override
    protected boolean isFileChooser() {
        return true;
    }

    @Override
    public JPanel createContent() {
        JPanel panel = super.createContent();
        String configFileName = configFile.getConfigFileName();
        // A null name means no usual file name is known, and the row is left out.
        if (configFileName != null) {
            panel.add(new JLabel(getUsualFileNameLabel()));
            panel.add(SwingLafUtils.makeBold(new JLabel(configFileName)), "gapleft 15");
        }
        String warningText = getWarningText();
        // This class returns null, so the warning row appears only for subclasses that supply a
        // text.
        if (warningText != null) {
            panel.add(new MultilineLabel(warningText).withWarningIcon(), "growx");
        }
        // For a remote server, a sentence is added saying the file must come from the remote
        // computer; for local profiling, nothing is added.
        panel.add(new MultilineLabel(getGeneratedFileNote() +
                (getWizard().getRemoteServer() == null ? "" :
                FrontendMessages.getText("integration.remote.config.file", "The config file has to be from the remote computer, you either have to mount a writable drive to the remote computer or copy it to your local computer so that you can enter it in the above text field."))), "growx");
        return panel;
    }

    @Override
    protected MultiFileFilter createFileFilter() {
        // Accepts the file names that the ConfigFilePage lists, described as config files for its
        // display name.
        return new MultiFileFilter(configFile.getConfigFileNames(),  FrontendMessages.getMessage("file.type.0.config.files", new Object[]{configFile.getDisplayName()}));
    }

    protected String getUsualFileNameLabel() {
        return FrontendMessages.getMessage("usual.config.file.name.label");
    }

    protected String getGeneratedFileNote() {
        return FrontendMessages.getText("integration.generated.config.file",
                "The chosen config file will not be modified. A new config file to be used for profiling will be generated in the same directory. You will need to enable that config file to profile.");
    }

    protected String getWarningText() {
        return null;
    }

    @Override
    protected void printSummary(Console console) {
        super.printSummary(console);
        String configFileName = configFile.getConfigFileName();
        // Matches the GUI row: the usual name is printed only when known.
        if (configFileName != null) {
            console.println();
            console.println(getUsualFileNameLabel() + " " + configFileName);
        }
    }

    @Override
    protected boolean confirmWarning(Console console) throws UserCanceledException {
        // The inherited confirmation runs first; a false result stops here without showing this
        // class's warning.
        if (!super.confirmWarning(console)) {
            return false;
        }
        String warningText = getWarningText();
        if (warningText != null) {
            console.println();
            console.println(warningText);
            // With a warning text, the step continues only if the user answers OK to the continue
            // question.
            return console.askOkCancel(FrontendMessages.getMessage("continue.question.console"));
        } else {
            return true;
        }
    }
}
