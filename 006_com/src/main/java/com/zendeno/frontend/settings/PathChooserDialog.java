/*
 * Base of the path list dialogs. It adds to FileListView a remembered start directory, a confirmed
 * clipboard paste, a chooser for the base of relative paths, and resolution against the
 * distribution directory. Subclasses supply the file filter, selection mode and type name.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.AppFileChooser;
import com.welneria.framework.gui.YesNo;
import com.welneria.framework.gui.list.selection.FileListView;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.settings.HelpTopic;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public abstract class PathChooserDialog extends FileListView {
    /**
     * Static, so the directory last selected in any path chooser is where the next one opens; it
     * stays null until a file is selected or screencast mode fills it.
     */
    private static File lastRootDirectory = null;

    protected PathChooserDialog(JDialog parent) {
        super(parent);
    }

    protected PathChooserDialog(JDialog parent, List list) {
        super(parent, list);
    }

    @Override
    protected File getInitialDirectory() {
        if (lastRootDirectory == null && FrontendApplication.isScreencast()) {
            // In screencast mode the first chooser opens in the canonical working directory; if
            // that fails, the stack trace is printed and the field stays null.
            try {
                lastRootDirectory = new File(".").getCanonicalFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return lastRootDirectory;
    }

    @Override
    protected void onFileSelected(File file) {
        lastRootDirectory = file;
    }

    @Override
    protected boolean pasteFromClipboard() {
        boolean result = false;
        YesNo answer = (YesNo) FrontendUtil.askEnumOption(getTarget(),
                "Do you want to try to parse a path from the system clipboard?", YesNo.YES, YesNo.NO, JOptionPane.QUESTION_MESSAGE,
                HelpTopic.PARSE_PATH_WARNING);
        // Answering no leaves the result false without reading the clipboard.
        if (answer.isYes()) {
            result = super.pasteFromClipboard();
            if (!result) {
                FrontendUtil.showMessage(getTarget(),
                        "No valid path that is not already contained in the list\ncould be found on the system clipboard.",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
        return result;
    }

    @Override
    protected File getBaseDirectory() {
        JFileChooser fc = new AppFileChooser(getLastDirectory());
        fc.setDialogTitle("Choose a root directory for relative paths");
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.showOpenDialog(getTarget());

        File base = fc.getSelectedFile();
        // A cancelled chooser has no selected file, so the inherited base directory is used.
        if (base == null) {
            return super.getBaseDirectory();
        } else {
            return base;
        }
    }

    @Override
    protected File normalizeFile(File file) {
        file = super.normalizeFile(file);
        return FrontendApplication.resolveAgainstDistDir(file);
    }
}
