/*
 * Generic locate page that asks for a directory and is labelled by caller-supplied strings instead
 * of a product-specific script. Unlike the other locate pages, it reports isLocateMode false, sets
 * no file filter and restricts the chooser to directories.
 */
package com.zendeno.frontend.integration.console;

import com.zendeno.frontend.integration.WizardContext;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class FileLocatorPage extends FileLocatePage {
    private static final String CLASS_NAME = FileLocatorPage.class.getName();

    private String hint;
    private String fileLabel;

    public FileLocatorPage(WizardContext wizardContext, String hint, String fileLabel) {
        super(wizardContext, CLASS_NAME);
        this.hint = hint;
        this.fileLabel = fileLabel;
        setupGui();
    }

    public String getTitle() {
        return "Locate " + fileLabel;
    }

    protected String getLocateNoun(boolean prependArticle) {
        return (prependArticle ? "the " : "") + fileLabel;
    }

    /**
     * Returns the hint unchanged; prependArticle has no effect here.
     */
    protected String getFileLabel(boolean prependArticle) {
        return hint;
    }

    protected boolean isLocateMode() {
        return false;
    }

    protected FileFilter getFileFilter() {
        return null;
    }

	@Override
	protected int getSelectionMode() {
            return JFileChooser.DIRECTORIES_ONLY;
	}
}
