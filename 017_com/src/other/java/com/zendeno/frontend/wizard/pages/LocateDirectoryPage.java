/*
 * Sets up the shared file-locating page to pick a directory: the chooser allows directories only,
 * no file filter is installed, and isOpenDialog reports false. Labels come from the caller's
 * description, while the target is shown as the bare fileName.
 */
package com.zendeno.frontend.wizard.pages;

import com.zendeno.frontend.wizard.integration.WizardContext;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class LocateDirectoryPage extends FileLocatePage {
    private static final String CLASS_NAME = LocateDirectoryPage.class.getName();

    private String fileName;
    private String description;

    public LocateDirectoryPage(WizardContext context, String fileName, String description) {
        super(context, CLASS_NAME);
        this.fileName = fileName;
        this.description = description;
        initialize();
    }

    @Override
    public String getActionLabel() {
        return "Locate " + description;
    }

    @Override
    protected String getScriptDescription(boolean needsArticle) {
        // With needsArticle true, a description "install dir" becomes "the install dir".
        return (needsArticle ? "the " : "") + description;
    }

    @Override
    protected String getTargetDescription(boolean needsArticle) {
        // needsArticle is ignored here; fileName is returned unchanged.
        return fileName;
    }

    @Override
    protected boolean isOpenDialog() {
        return false;
    }

    @Override
    protected FileFilter createFileFilter() {
        return null;
    }

    @Override
    protected int getFileSelectionMode() {
        return JFileChooser.DIRECTORIES_ONLY;
    }
}
