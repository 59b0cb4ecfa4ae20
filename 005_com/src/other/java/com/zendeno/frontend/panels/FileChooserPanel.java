/*
 * Serves as the base for path-list choosers. They share one static starting directory across all
 * instances, ask for confirmation before parsing paths from the clipboard, and ask the user for
 * the root of relative paths. Selected files are resolved first by the superclass and then by
 * ProfilerPaths.
 */
package com.zendeno.frontend.panels;

import com.zendeno.frontend.FrontendMessages;

import com.welneria.framework.gui.ConfirmChoice3;
import com.welneria.framework.gui.list.FileSelectorList;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.zendeno.attach.ProfilerPaths;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.settings3.Feature;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public abstract class FileChooserPanel extends FileSelectorList 
{
    /**
     * Static, so every chooser starts where the last selection in any chooser was made; null until
     * then unless screencast mode sets it.
     */
    private static File currentDirectory = null;

    protected FileChooserPanel(JDialog jDialog)
    {
        super(jDialog);
    }

    protected FileChooserPanel(JDialog jDialog, List<String> list)
    {
        super(jDialog, list);
    }

    @Override
    protected File getCurrentDirectory()
    {
        // Only in screencast mode does a null value become the canonical working directory; if
        // that lookup fails, it stays null and the trace is printed.
        if (currentDirectory == null && FrontendApplication.isScreencast())
        {
            try
            {
                currentDirectory = new File(".").getCanonicalFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return currentDirectory;
    }

    @Override
    protected void onFileSelected(File file)
    {
        // Stores the selected file itself, not its parent directory.
        currentDirectory = file;
    }

    @Override
    public boolean pasteFromClipboard() 
    {
        boolean result = false;
        // The confirmation can be suppressed through Feature.PARSE_PATH_WARNING; declining returns
        // false without touching the clipboard.
        if (Dialogs.showEnumDialogSuppressible(getDialogParent(), FrontendMessages.getMessage("parse.clipboard.alert"),
        		FrontendMessages.getMessage("parse.clipboard.message"), 
        		ConfirmChoice3.YES, ConfirmChoice3.NO, JOptionPane.QUESTION_MESSAGE, Feature.PARSE_PATH_WARNING).isAffirmative()) 
        {
            result = super.pasteFromClipboard();
            // The error is shown only when the paste added nothing, which the fallback text
            // describes as no new valid path.
            if (!result)
                Dialogs.showMessage(getDialogParent(), FrontendMessages.getMessage("no.class.path.entries.alert"), 
                        FrontendMessages.getText("no.class.path.entries.message",
                        "No valid path that is not already contained in the list\ncould be found on the system clipboard."), 
                        JOptionPane.ERROR_MESSAGE);
        }
        return result;
    }

    @Override
    protected File getDefaultDirectory() 
    {
        DirectoryChooser jFileChooser = DirectoryChooser.create().parent(getDialogParent())
                .title(FrontendMessages.getMessage("choose.root.for.relative.paths.title"));
        // Cancelling the chooser, or getting a null selection, falls through to the superclass
        // default.
        if (jFileChooser.select()) 
        {
            final File selectedDirectory = jFileChooser.getSelectedDirectory();
            if (selectedDirectory != null)
                return selectedDirectory;
        }
        return super.getDefaultDirectory();
    }

    @Override
    protected File resolveFile(File file) 
    {
        // The superclass resolution runs before ProfilerPaths gets the file, so subclasses such as
        // the archive chooser see both applied.
        file = super.resolveFile(file);
        file = ProfilerPaths.resolveFile(file);
        return file;
    }
}
