/*
 * Sets up the file-locating page to open one file through the caller's filter, with labels taken
 * from description. acceptSelection adds an exact-name check whenever that filter is a
 * NamedFileFilter, reporting a wrong name on the console or in a dialog.
 */
package com.zendeno.frontend.wizard.pages;

import com.common.util.swing.NamedFileFilter;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.wizard.integration.WizardContext;

import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class LocateFilePage extends FileLocatePage {
    private static final String CLASS_NAME = LocateFilePage.class.getName();

    private FileFilter fileFilter;
    private String description;
    private String fileSuffix;

    public LocateFilePage(WizardContext context, FileFilter fileFilter, String description, String fileSuffix) {
        super(context, CLASS_NAME);
        this.fileFilter = fileFilter;
        this.description = description;
        this.fileSuffix = fileSuffix;
        initialize();
    }

    @Override
    public String getActionLabel() {
        return "Locate " + description;
    }

    @Override
    protected String getScriptDescription(boolean needsArticle) {
        // needsArticle is ignored, so the description never gets an article here.
        return description;
    }

    @Override
    protected String getTargetDescription(boolean needsArticle) {
        // The target joins description and fileSuffix directly: "server" with ".xml" gives
        // "server.xml".
        return description + fileSuffix;
    }

    @Override
    protected boolean isOpenDialog() {
        return true;
    }

    @Override
    protected FileFilter createFileFilter() {
        return fileFilter;
    }

    /**
     * Only a NamedFileFilter imposes a check, and it is exact, case-sensitive equality with
     * getRequiredName. On mismatch the message goes to the console when one is passed, otherwise
     * to an error dialog, and false rejects the choice. Any other filter, including null, accepts
     * every file.
     */
    @Override
    protected boolean acceptSelection(File selectedFile, Console console) {
        if (fileFilter instanceof NamedFileFilter) {
            NamedFileFilter namedFileFilter = (NamedFileFilter) fileFilter;
            String requiredName = namedFileFilter.getRequiredName();
            if (selectedFile.getName().equals(requiredName))
                return true;
            String message = "The file must be named " + requiredName + "!";
            if (console != null) {
                console.println();
                console.println(message);
            } else
                FrontendApplication.showMessage(getContext(), message, JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }
}
