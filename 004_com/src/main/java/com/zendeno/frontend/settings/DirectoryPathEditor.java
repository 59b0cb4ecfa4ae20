/*
 * Configures the path list editor for directories: the chooser picks directories with no file
 * filter, and the titles, descriptions, add action and delete alert use directory wording.
 * getPathLabel returns a fixed label that is not looked up in the message bundle.
 */
package com.zendeno.frontend.settings;

import com.install4j.runtime.filechooser.FileSystemChooserType;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.frontend.FrontendMessages;

import java.util.List;

import javax.swing.JDialog;

public class DirectoryPathEditor extends PathListEditor {
    public DirectoryPathEditor(JDialog dialog) {
        super(dialog);
    }

    public DirectoryPathEditor(JDialog dialog, List<String> paths) {
        super(dialog, paths);
    }

    @Override
    protected MultiFileFilter createFileFilter() {
        // No filter is returned, since the DIRECTORIES chooser type already limits the choice to
        // directories.
        return null;
    }

    @Override
    protected String getSingleTitle() {
        return FrontendMessages.getMessage("choose.directory.title");
    }

    @Override
    protected String getMultiTitle() {
        return FrontendMessages.getMessage("choose.directories.title");
    }

    @Override
    protected String getEditDescription() {
        return FrontendMessages.getMessage("edit.directory.description");
    }

    @Override
    protected String getAddActionName() {
        return FrontendMessages.getMessage("add.directory.action");
    }

    @Override
    protected String getAddDescription() {
        return FrontendMessages.getMessage("add.directory.description");
    }

    @Override
    protected String getDeleteAlert(int numDelete) {
        // numDelete is passed into the message so the alert can state how many directories would
        // be removed.
        return FrontendMessages.getMessage("delete.directories.alert", numDelete);
    }

    @Override
    protected FileSystemChooserType getChooserType() {
        return FileSystemChooserType.DIRECTORIES;
    }

    @Override
    protected String getPathLabel() {
        return "native library path";
    }
}
