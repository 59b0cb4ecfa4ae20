/*
 * Adds common behavior to the shared path list editor: a remembered last directory, a confirmed
 * clipboard import, a root directory picker, and attach-directory resolution of each entry. The
 * concrete choosers only supply filters, nouns and chooser types on top of it.
 */
package com.zendeno.frontend.dialogs;

import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.list.path.PathListEditor;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.zendeno.attach.AttachDirectories;
import com.zendeno.config.general.MessageKey;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendApplication;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public abstract class PathListDialogBase extends PathListEditor {

    /**
     * Static, so the last directory is shared by every chooser instance and subclass for the whole
     * run.
     */
    private static File lastDirectory;

    static {
        lastDirectory = null;
    }

    protected PathListDialogBase(JDialog owner) {
        super(owner);
    }

    protected PathListDialogBase(JDialog owner, List<String> paths) {
        super(owner, paths);
    }

    @Override
    protected File getDefaultDirectory() {
        // Only a standalone frontend starts from the canonical working directory; otherwise null
        // is returned until a directory is set. If canonicalization fails, the stack trace is
        // printed and the value stays null.
        if (lastDirectory == null && FrontendApplication.isStandalone()) {
            try {
                lastDirectory = new File(".").getCanonicalFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return lastDirectory;
    }

    @Override
    protected void setLastDirectory(File directory) {
        lastDirectory = directory;
    }

    @Override
    public boolean parseClipboard() {
        boolean paths = false;
        // The clipboard is parsed only after the user confirms; declining returns false without a
        // message.
        if (DialogUtil.showOptionDialog(getParentComponent(), "Parse clipboard",
                "Do you want to try to parse a path from the system clipboard?", DialogOption.YES, DialogOption.NO, 3, MessageKey.PARSE_PATH_WARNING).isAccepted()) {
            paths = super.parseClipboard();
            if (!paths)
                DialogUtil.showMessage(getParentComponent(), "No class path entries found",
                        "No valid path that is not already contained in the list\ncould be found on the system clipboard.",
                        JOptionPane.ERROR_MESSAGE);
        }
        return paths;
    }

    @Override
    protected File chooseRootDirectory() {
        DirectoryChooser folderChooser = DirectoryChooser.create().parent(getParentComponent()).title("Choose a root directory for relative paths");
        // A cancelled chooser or a null selection falls back to the base implementation.
        if (folderChooser.select()) {
            File chosen = folderChooser.getSelectedDirectory();
            if (chosen != null)
                return chosen;
        }
        return super.chooseRootDirectory();
    }

    @Override
    protected File toClassPathEntry(java.io.File file) {
        file = super.toClassPathEntry(file);
        // Runs after the base conversion. ArchivePathChooser, through ClassPathChooser, then trims
        // paths that point inside archives from this result.
        return AttachDirectories.resolvePath(file);
    }
}
