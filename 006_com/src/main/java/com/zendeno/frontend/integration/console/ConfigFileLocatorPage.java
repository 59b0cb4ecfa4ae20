/*
 * Locate page for a product's config file, driven by a ConfigScriptBase that supplies the display
 * name, the usual file name and the accepted file names. It fills FileLocatePage's hooks with
 * config-file wording and adds notes to both the Swing panel and the console flow. A subclass can
 * return an extra note from getExtraNote. That note is then shown in bold in the panel and, in
 * console mode, must be confirmed with OK before the selection is accepted.
 */
package com.zendeno.frontend.integration.console;

import com.welneria.framework.gui.ExtensionFileFilter;
import com.welneria.framework.gui.WrappingTextLabel;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.startscript.ConfigScriptBase;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

public class ConfigFileLocatorPage extends FileLocatePage {
    private static final String CLASS_NAME = ConfigFileLocatorPage.class.getName();

    private static final String USUAL_NAME_NOTE_PREFIX = "Note: the usual name of the config file is ";
    private static final String MODIFICATION_NOTE = 
            "The chosen config file will not be modified. A new config file to be used for profiling " +
            "will be generated in the same directory. You will need to enable that config file to profile.";

    /**
     * The overridden text, filter and panel methods read this, so it is assigned before setupGui()
     * runs.
     */
    protected ConfigScriptBase configFile;

    public ConfigFileLocatorPage(WizardContext context, ConfigScriptBase configFile) {
        super(context, CLASS_NAME);
        this.configFile = configFile;
        setupGui();
    }

    public String getTitle() {
        return "Locate config file";
    }

    protected String getLocateNoun(boolean prependArticle) {
        return (prependArticle ? "the " : "") + "config file";
    }

    protected String getFileLabel(boolean prependArticle) {
        return (prependArticle ? "the " : "") + "config file for " + configFile.getName();
    }

    protected boolean isLocateMode() {
        return true;
    }

    public JPanel createContent() {
        JPanel panel = super.createContent();
        // The usual-name note is added only when the config script knows a default file name;
        // otherwise only the modification note follows.
        String configNote = configFile.getConfigFileName();
        if (configNote != null) {
            panel.add(new JLabel(getUsualNameNote()));
            JLabel fileNameLabel = new JLabel(configNote);
            fileNameLabel.setFont(fileNameLabel.getFont().deriveFont(Font.BOLD));
            panel.add(fileNameLabel, "gapleft 15");
        }
        String extraNote = getExtraNote();
        if (extraNote != null) {
            panel.add(new WrappingTextLabel(extraNote).withFontStyle(Font.BOLD), "growx");
        }
        // The instructions about taking the file from the remote computer are appended only when
        // the context has a platform set.
        panel.add(new WrappingTextLabel(getModificationNote() +
                (getContext().getPlatform() != null ? "The config file has to be from the remote computer, you either have to mount a writable drive to the remote computer or copy it to your local computer so that you can enter it in the above text field." : "")),
                "growx");
		return panel;
	}

	protected FileFilter getFileFilter() {
        // Accepts files whose names match the script's config file names; for a script named X the
        // description reads "X config files".
        return new ExtensionFileFilter(configFile.getConfigFileNames(), configFile.getName() + " config files");
    }

    protected String getUsualNameNote() {
        return USUAL_NAME_NOTE_PREFIX;
    }

    protected String getModificationNote() {
        return MODIFICATION_NOTE;
    }

    /**
     * Hook for subclasses; it returns null here, so neither the bold panel label nor the console
     * confirmation appears.
     */
    protected String getExtraNote() {
        return null;
    }
    
    protected void printHint(Console console) {
        super.printHint(console);
        String configNote = configFile.getConfigFileName();
        if (configNote != null) {
            console.println();
            console.println(getUsualNameNote() + configNote);
        }
    }

    /**
     * Runs the base confirmation first. The user is asked to continue only when that passes and an
     * extra note exists, and answering Cancel returns false so the selection is rejected.
     */
    protected boolean confirmSelection(Console console) throws UserCanceledException {
        if (!super.confirmSelection(console)) {
            return false;
        }
        String extraNote = getExtraNote();
        if (extraNote != null) {
            console.println();
            console.println(extraNote);
            return console.askOkCancel("Continue?");
        } else {
            return true;
        }
    }
}
