/*
 * File-locate page for the start script of the server described by a JvmInfo target. It fills the
 * FileLocatePage hooks with start-script wording and a "Startup scripts" filter. It also shows the
 * usual script name when one is given, in the GUI and in console mode. When the context has a
 * server install, it adds a note that the script must come from the remote machine.
 */
package com.zendeno.frontend.wizard.pages;

import com.commons.lib.system.Directories;
import com.commons.lib.system.ServerInstall;
import com.commons.lib.swing.DescriptionFileFilter;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.wizard.integration.JvmInfo;
import com.zendeno.frontend.wizard.integration.WizardContext;

import java.awt.Font;
import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.filechooser.FileFilter;

public class StartScriptPage extends FileLocatePage {

    private static final String className = StartScriptPage.class.getName();
    private static final String usualNameNote = "Note: the usual name of the start script is ";
    private static final String modifyNote = "\nThe chosen startup script will not be modified. A new startup script for profiling will be generated in the same directory.";

    /**
     * Used for its display name in the target description, so it must not be null.
     */
    private JvmInfo target;
    /**
     * Optional; when null, the usual-name hint is left out in both GUI and console mode.
     */
    private String scriptName;

    public StartScriptPage(WizardContext context, JvmInfo target, String scriptName) {
        super(context, className);
        this.target = target;
        this.scriptName = scriptName;
        initialize();
    }

    @Override
    public String getActionName() {
        return "Locate start script";
    }

    @Override
    protected String getScriptDescription(boolean withArticle) {
        return (withArticle ? "the " : "") + "start script";
    }

    @Override
    protected String getTargetDescription(boolean withArticle) {
        return (withArticle ? "the " : "") + "start script for " + target.getDisplayName();
    }

    @Override
    protected boolean isOpenDialog() {
        return true;
    }

    @Override
    protected void layoutComponents(GridBagConstraints gc) {
        // The base class lays out the prompt, path field and Browse button first and leaves gc on
        // the next full-width row, which this code continues from.
        super.layoutComponents(gc);
        if (scriptName != null) {
            add(new JLabel(usualNameNote), gc);
            gc.gridy++;
            JLabel usualNameLabel = new JLabel(scriptName);
            usualNameLabel.setFont(usualNameLabel.getFont().deriveFont(Font.BOLD));
            // The extra top and left inset indents the bold script name. It is taken off again
            // right after so the following rows keep the original insets.
            gc.insets.top += 5;
            gc.insets.left += 15;
            add(usualNameLabel, gc);
            gc.insets.top -= 5;
            gc.insets.left -= 15;
            gc.gridy++;
        }

        String noteMessage = modifyNote;

        WizardContext context = getContext();
        // A non-null server install is what marks the remote case here, so the extra instructions
        // about mounting or copying the script are shown only then.
        if (context.getServerInstall() != null) {
            noteMessage += "\n\nThe start script has to be from the remote computer, you either have to mount a writable drive to the remote computer or copy it to your local computer so that you can enter it in the above text field.";
        }

        addDescription(noteMessage, gc);
        gc.gridy++;
    }

    @Override
    protected FileFilter createFileFilter() {
        ServerInstall serverInstall = getContext().getServerInstall();
        // The filter is rooted in the server install's directory, or in the default directory when
        // there is no server install.
        return new DescriptionFileFilter(
                serverInstall == null ? Directories.getDefaultDirectory() : serverInstall.getDirectory(),
                "Startup scripts");
    }

    @Override
    protected void beforeConsoleInput(Console console) {
        super.beforeConsoleInput(console);
        if (scriptName != null) {
            console.println();
            console.println(usualNameNote + scriptName);
        }
    }
}
