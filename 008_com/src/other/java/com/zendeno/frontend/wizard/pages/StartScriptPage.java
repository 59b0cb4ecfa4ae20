/*
 * Wizard page that asks for an existing start script of the server being integrated; the file is
 * always required. The panel extends the inherited chooser panel with an optional usual script
 * name in bold and a note that the chosen script stays unmodified. When the context has a
 * platform, the note adds that the script must come from the remote computer. In console mode the
 * same usual name is echoed through printNote.
 */
package com.zendeno.frontend.wizard.pages;

import com.install4j.api.screens.Console;
import com.zendeno.frontend.integration.wizard.ServerIntegration;
import com.zendeno.frontend.integration.wizard.WizardContext;
import com.sylanex.platform.Flags;
import com.sylanex.platform.Platform;
import com.sylanex.widgets.DescriptionFilter;
import com.sylanex.widgets.WrappingText;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

/**
 * Wizard page that lets the user locate an application start script.
 */
public class StartScriptPage extends FileChooserPage {
    private static final String className = StartScriptPage.class.getName();
    private static final String startScriptNote = "Note: the usual name of the start script is ";
    private static final String modifiedNote = "The chosen startup script will not be modified. A new startup script for profiling will be generated in the same directory.";

    /**
     * Only its name is used here, to build the full name of the requested file.
     */
    private ServerIntegration startScriptInfo;
    /**
     * May be null; then neither the GUI nor the console shows the usual-name hint.
     */
    private String usualScriptName;

    public StartScriptPage(WizardContext context, ServerIntegration startScriptInfo, String usualScriptName) {
        super(context, className);

        this.startScriptInfo = startScriptInfo;
        this.usualScriptName = usualScriptName;

        initialize();
    }

    @Override
    public String getTitle() {
        return "Locate start script";
    }

    @Override
    protected String getShortName(boolean withIndefiniteArticle) {
        // With the flag set, "the " is prepended: true gives "the start script" and false gives
        // "start script".
        return (withIndefiniteArticle ? "the " : "") + "start script";
    }

    @Override
    protected String getFullName(boolean withIndefiniteArticle) {
        return (withIndefiniteArticle ? "the " : "") + "start script for " + startScriptInfo.getName();
    }

    @Override
    protected boolean isFileRequired() {
        return true;
    }

    @Override
    public JPanel createPanel() {
        JPanel panel = super.createPanel();
        if (usualScriptName != null) {
            panel.add(new JLabel(startScriptNote));
            JLabel nameLabel = new JLabel(usualScriptName);
            nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));
            panel.add(nameLabel, "gapleft 15");
        }
        // A null platform leaves only the unmodified-script note; any platform appends the
        // instructions about the remote computer.
        panel.add(new WrappingText(modifiedNote + (getContext().getPlatform() == null ? "" :
                " The start script has to be from the remote computer, you either have to mount a writable drive to the remote computer or copy it to your local computer so that you can enter it in the above text field.")), "growx");
        return panel;
    }

    @Override
    protected FileFilter getFileFilter() {
        Platform platform = getContext().getPlatform();
        // With no platform, the default script directory from Flags is passed; otherwise the
        // platform's own script directory is passed.
        return new DescriptionFilter(platform == null ? Flags.getDefaultScriptDir() : platform.getScriptDir(), "Startup scripts");
    }

    @Override
    protected void printNote(Console console) {
        super.printNote(console);
        if (usualScriptName != null) {
            console.println();
            console.println(startScriptNote + usualScriptName);
        }
    }
}
