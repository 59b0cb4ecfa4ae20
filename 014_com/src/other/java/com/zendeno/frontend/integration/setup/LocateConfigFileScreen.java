/*
 * File locator page for an integration's config file, which must already exist and is filtered by
 * the integration's config file names. The panel and the console each show a note plus the
 * expected file name when one is known, an optional extra note and a main note. The hooks
 * openChooser, getExtraNote and getMainNote supply those texts, and subclasses override them to
 * announce that the file is changed instead of copied. In console mode a non-null extra note also
 * becomes an OK/Cancel confirmation after the superclass has accepted the input.
 */
package com.zendeno.frontend.integration.setup;

import com.welneria.framework.gui.PlainTextArea;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.startscript.ConfigFileIntegration;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class LocateConfigFileScreen extends FileLocatorPage {
    private static final String className = LocateConfigFileScreen.class.getName();

    private static final String usualNameNote = "Note: the usual name of the config file is ";

    private static final String unmodifiedNote = "The chosen config file will not be modified. A new config file to be used for " +
            "profiling will be generated in the same directory. You will need to enable that config file " +
            "to profile.";

    /**
     * Integration being set up; it supplies the display name, the expected file name and the
     * accepted file names.
     */
    protected ConfigFileIntegration configFile;

    public LocateConfigFileScreen(WizardContext wizard, ConfigFileIntegration configFile) {
        super(wizard, className);
        this.configFile = configFile;

        init();
    }

    @Override
    public String getTitle() {
        return "Locate config file";
    }

    @Override
    protected String getKindName(boolean definite) {
        // definite selects the article: true gives "the config file", false gives "config file".
        return (definite ? "the " : "") + "config file";
    }

    @Override
    protected String getPromptName(boolean definite) {
        // With an integration named X and definite true, this gives "the config file for X".
        return (definite ? "the " : "") + "config file for " + configFile.getName();
    }

    @Override
    protected boolean mustExist() {
        return true;
    }

    @Override
    public JPanel createPanel() {
        JPanel result = super.createPanel();
        String configFileName = configFile.getConfigFileName();
        // Without a known file name, neither the note nor the bold name is added.
        if (configFileName != null) {
            result.add(new JLabel(openChooser()));
            JLabel l = new JLabel(configFileName);
            l.setFont(l.getFont().deriveFont(Font.BOLD));
            result.add(l, "gapleft 15");
        }

        String extraNote = getExtraNote();
        if (extraNote != null) {
            PlainTextArea extra = new PlainTextArea(extraNote);
            // The extra note is shown in bold, set apart from the main note below it.
            result.add(extra.withFontStyle(Font.BOLD), "growx");
        }

        // A non-null platform from hideOverlay() marks the remote case, so the remote file hint is
        // appended to the main note.
        result.add(new PlainTextArea(getMainNote() + (getWizard().hideOverlay() != null ?
            "The config file has to be from the remote computer, you either have to mount a writable " +
            "drive to the remote computer or copy it to your local computer so that you can enter it in " +
            "the above text field." : "")), "growx");
        return result;
    }

    /**
     * Prefix placed before the expected file name, by default the "usual name" note; the panel and
     * the console both use it.
     */
    protected String openChooser() {
        return usualNameNote;
    }

    protected String getMainNote() {
        return unmodifiedNote; 
    }

    /**
     * Null means no extra note: nothing bold appears in the panel and the console asks no
     * confirmation.
     */
    protected String getExtraNote() {
        return null;
    }

    @Override
    protected MultiFileFilter getFileFilter() {
        return new MultiFileFilter(configFile.getConfigFiles(), configFile.getName() + " config files");
    }

    @Override
    protected void prepareConsole(Console con) {
        super.prepareConsole(con);

        String configFileName = configFile.getConfigFileName();
        if (configFileName != null) {
            con.println();
            con.println(openChooser() + configFileName);
        }
    }

    @Override
    protected boolean confirmInput(Console con) throws UserCanceledException {
        // Returns false at once if the superclass rejects the input, so the extra question is
        // asked only for accepted input; with an extra note, the result is the user's OK/Cancel
        // answer.
        if (!super.confirmInput(con)) {
            return false;
        }

        String extraNote = getExtraNote();
        if (extraNote != null) {
            con.println();
            con.println(extraNote);
            return con.askOkCancel("Continue?");
        } else {
            return true;
        }
    }
}
