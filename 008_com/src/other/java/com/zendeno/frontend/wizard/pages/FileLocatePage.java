/*
 * Wizard page that asks for one file, using a filter, display name and suffix supplied by the
 * caller; the file is always required. The stored filter drives both the chooser and validateFile.
 * When the filter is a FileNameFilter, the chosen file must carry exactly its required name. A
 * rejection is printed on the console in console mode and shown in an error dialog otherwise.
 */
package com.zendeno.frontend.wizard.pages;

import com.install4j.api.screens.Console;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.integration.wizard.WizardContext;
import com.sylanex.widgets.FileNameFilter;

import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * Wizard page that asks the user to locate a specific file.
 */
public class FileLocatePage extends FileChooserPage {
    private static final String className = FileLocatePage.class.getName();

    private FileFilter fileFilter;
    private String displayName, fileSuffix;

    /**
     * The fields are assigned before initialize() so they already hold their values when
     * initialization runs.
     */
    public FileLocatePage(WizardContext context, FileFilter fileFilter, String displayName, String fileSuffix) {
        super(context, className);

        this.fileFilter = fileFilter;
        this.displayName = displayName;
        this.fileSuffix = fileSuffix;

        initialize();
    }

    @Override
    public String getTitle() {
        return "Locate " + displayName;
    }

    @Override
    protected String getShortName(boolean withIndefiniteArticle) {
        return displayName;
    }

    @Override
    protected String getFullName(boolean withIndefiniteArticle) {
        // For example, displayName "foo" with suffix ".cfg" gives "foo.cfg"; the article flag is
        // ignored here, as it is in getShortName.
        return displayName + fileSuffix;
    }

    @Override
    protected boolean isFileRequired() {
        return true;
    }

    @Override
    protected FileFilter getFileFilter() {
        return fileFilter;
    }

    @Override
    protected boolean validateFile(File file, Console console) {
        if (fileFilter instanceof FileNameFilter) {
            FileNameFilter fnf = (FileNameFilter)fileFilter;
            String requiredName = fnf.getRequiredName();
            // The comparison is exact and case-sensitive, so "X.jar" is rejected when "x.jar" is
            // required; a filter of any other type accepts every file.
            if (file.getName().equals(requiredName)) return true;
            String message = "The file must be named " + requiredName + "!";
            if (console != null) {
                console.println();
                console.println(message);
            } else {
                GuiHelper.showMessage(getContext(), message, JOptionPane.ERROR_MESSAGE);
            }
            return false;
        }
        return true;
    }
}
