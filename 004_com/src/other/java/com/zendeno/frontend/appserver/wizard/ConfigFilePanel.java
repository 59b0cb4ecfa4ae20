/*
 * Builds the wizard page where the user picks a server's config file, taking its name, usual file
 * name and accepted file names from an AbstractConfigFilePage. The chooser filter is made from
 * those file names. The base chooser panel gets extra rows: the usual file name, an optional bold
 * warning, and a notice about the generated file, plus a remote-computer note when a remote
 * platform is set. Subclasses override three hook texts, and a non-null getModificationWarning
 * also adds an OK/Cancel question after the console confirmation.
 */
package com.zendeno.frontend.appserver.wizard;

import com.welneria.framework.gui.MultiLineLabel;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.appserver.WizardContext;
import com.zendeno.frontend.appserver.integration.AbstractConfigFilePage;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ConfigFilePanel extends ScriptFileChooser {
    private final static String CLASS_NAME = ConfigFilePanel.class.getName();

    protected AbstractConfigFilePage configInfo;

    public ConfigFilePanel(WizardContext context, AbstractConfigFilePage configInfo) {
        super(context, CLASS_NAME);
        // Assigned before buildUi because the label, filter and panel methods all read configInfo,
        // and buildUi may call them.
        this.configInfo = configInfo;
        buildUi();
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
    protected String getDescription() {
        return FrontendMessages.getMessage("locate.config.file.label");
    }

    @Override
    protected String getLocateBelowLabel() {
        return FrontendMessages.getMessage("locate.config.file.for.0.below", new Object[]{configInfo.getName()});
    }

    @Override
    protected String getLocateLabel() {
        return FrontendMessages.getMessage("locate.config.file.for.0", new Object[]{configInfo.getName()});
    }

    @Override
    protected String getChooseLabel() {
        return FrontendMessages.getMessage("choose.config.file.for.0", new Object[]{configInfo.getName()});
    }

    @Override
    protected String getEnterLabel() {
        return FrontendMessages.getMessage("enter.config.file.for.0", new Object[]{configInfo.getName()});
    }

    @Override
    protected boolean isTypingAllowed() {
        return true;
    }

    @Override
    public JPanel createPanel() {
        JPanel panel = super.createPanel();

        String fileName = configInfo.getFileName();
        // The usual-name row appears only when the page data knows a usual file name. The name is
        // shown bold and indented by a gap of 15.
        if (fileName != null) {
            panel.add(new JLabel(getUsualFileNameLabel()));
            JLabel nameLabel = new JLabel(fileName);
            nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));
            panel.add(nameLabel, "gapleft 15");
        }

        String modificationWarning = getModificationWarning();
        // The base class returns null here, so the bold warning appears only for subclasses that
        // return a text.
        if (modificationWarning != null) {
            panel.add(new MultiLineLabel(modificationWarning).withFontStyle(Font.BOLD), "growx");
        }

        // The remote note is appended straight after the notice text with no separator, and only
        // when a remote platform is set.
        panel.add(new MultiLineLabel(getGeneratedFileNotice() + (getContext().getRemotePlatform() != null ?
                FrontendMessages.getText("integration.remote.config.file", "The config file has to be from the remote computer, you either have to mount a writable drive " +
                        "to the remote computer or copy it to your local computer so that you can enter it in the above text field.") : "")), "growx");

        return panel;
    }

    @Override
    protected MultiFileFilter getFileFilter() {
        // Accepted names come from the page data, and the file-type description embeds the page's
        // name.
        return new MultiFileFilter(configInfo.getFileNames(), FrontendMessages.getMessage("file.type.0.config.files", new Object[]{configInfo.getName()}));
    }

    protected String getUsualFileNameLabel() {
        return FrontendMessages.getMessage("usual.config.file.name.label");
    }

    protected String getGeneratedFileNotice() {
        return FrontendMessages.getText("integration.generated.config.file", "The chosen config file will not be modified. A new config file to be used for profiling will be " +
                "generated in the same directory. You will need to enable that config file to profile.");
    }

    /**
     * Hook for subclasses. Null means no warning row in the panel and no extra console question.
     */
    protected String getModificationWarning() {
        return null;
    }

    @Override
    protected void describeConsole(Console console) {
        super.describeConsole(console);
        // Prints the usual file name after the base description, and only when one is known.
        String fileName = configInfo.getFileName();
        if (fileName != null) {
            console.println();
            console.println(getUsualFileNameLabel() + " " + fileName);
        }
    }

    @Override
    protected boolean confirmConsole(Console console) throws UserCanceledException {
        // A refusal by the base confirmation ends the check before any warning is printed.
        if (!super.confirmConsole(console)) {
            return false;
        }
        String modificationWarning = getModificationWarning();
        if (modificationWarning != null) {
            console.println();
            console.println(modificationWarning);
            // The user's OK or Cancel answer decides whether the page is accepted. The method also
            // declares UserCanceledException for a cancelled console.
            return console.askOkCancel(FrontendMessages.getMessage("continue.question.console"));
        } else {
            return true;
        }
    }
}
