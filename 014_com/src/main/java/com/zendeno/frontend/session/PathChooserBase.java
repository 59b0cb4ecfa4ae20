/*
 * A shared base for path list choosers. It remembers a start directory, asks before parsing the
 * clipboard, offers a root directory dialog and resolves paths against a base. lastDirectory is
 * static, so every chooser subclass opens where any chooser last left off.
 */
package com.zendeno.frontend.session;

import com.welneria.framework.gui.YesNo;
import com.welneria.framework.gui.list.chooser.AbstractPathChooser;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.zendeno.attach.AttachPaths;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;
import com.zendeno.export.MessageFlag;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public abstract class PathChooserBase extends AbstractPathChooser {
    private static File lastDirectory = null;

    protected PathChooserBase(JDialog owner) {
        super(owner);
    }

    protected PathChooserBase(JDialog owner, List<String> entries) {
        super(owner, entries);
    }

    @Override
    protected File getDefaultDirectory() {
        // In screencast mode the first request seeds the directory with the canonical working
        // directory; otherwise it stays null until setLastDirectory is called. If canonicalization
        // fails, null is returned and the check repeats on the next call.
        if (lastDirectory == null && FrontendApplication.isScreencast()) {
            try {
                lastDirectory = new File(".").getCanonicalFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return lastDirectory;
    }

    @Override
    protected void setLastDirectory(File lastDirectory) {
        PathChooserBase.lastDirectory = lastDirectory;
    }

    @Override
    protected boolean addFromClipboard() {
        boolean added = false;
        // The user is asked first; declining returns false without reading the clipboard.
        if (IconLoader.showMessage(getDialogOwner(), "Parse clipboard", "Do you want to try to parse a path from the system clipboard?",
                YesNo.YES, YesNo.NO, JOptionPane.QUESTION_MESSAGE, MessageFlag.PARSE_PATH_WARNING).isYes()) {
            added = super.addFromClipboard();
            // A failed parse is reported as an error before returning false, including the case
            // where every path found is already in the list.
            if (!added) {
                IconLoader.showMessage(getDialogOwner(), "No class path entries found",
                        "No valid path that is not already contained in the list" + "\ncould be found on the system clipboard.",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
        return added;
    }

    @Override
    protected File chooseRootDirectory() {
        DirectoryChooser chooser = DirectoryChooser.create().parent(getDialogOwner()).title("Choose a root directory for relative paths");
        // A cancelled chooser or a null selection falls back to the inherited root directory
        // choice.
        if (chooser.select()) {
            File dir = chooser.getSelectedDirectory();
            if (dir != null) return dir;
        }
        return super.chooseRootDirectory();
    }

    @Override
    protected File normalizePath(File dir) {
        // The inherited normalization runs first, and its result is then resolved by AttachPaths.
        return AttachPaths.resolveAgainstBase(super.normalizePath(dir));
    }
}
