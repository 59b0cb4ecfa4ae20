/*
 * Locate page that uses a caller-supplied file filter. When that filter is a NamedFileFilter, it
 * also insists on an exact file name. The file name and suffix passed in build the title and
 * labels.
 */
package com.zendeno.frontend.integration.console;

import com.welneria.framework.gui.NamedFileFilter;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.integration.WizardContext;

import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class FilteredFileLocatorPage extends FileLocatePage {
    private static final String CLASS_NAME = FilteredFileLocatorPage.class.getName();

    private FileFilter fileFilter;
    private String fileName;
    private String suffix;

    public FilteredFileLocatorPage(WizardContext context, FileFilter fileFilter, String fileName, String suffix) {
        super(context, CLASS_NAME);
        this.fileFilter = fileFilter;
        this.fileName = fileName;
        this.suffix = suffix;
        setupGui();
    }

    public String getTitle() {
        return "Locate " + fileName;
    }

    protected String getLocateNoun(boolean prependArticle) {
    	return fileName;
    }

    protected String getFileLabel(boolean prependArticle) {
    	// The two parts are joined with no separator, so the suffix must carry its own leading
    	// space if one is wanted.
    	return fileName + suffix;
    }

    protected boolean isLocateMode() {
        return true;
    }

    protected FileFilter getFileFilter() {
        return fileFilter;
    }

    /**
     * With a NamedFileFilter the name must equal the required name exactly, case included; any
     * other filter accepts every file here. A null console means Swing mode, so the rejection is
     * shown in an error dialog instead of being printed.
     */
    protected boolean isAcceptable(File file, Console console) {
        if (fileFilter instanceof NamedFileFilter) {
            String requiredName = ((NamedFileFilter)fileFilter).getRequiredName();
            if (file.getName().equals(requiredName)) {
                return true;
            }
            String message = "The file must be named " + requiredName + "!"; 
            if (console != null) {
                console.println();
                console.println(message);
            } else {
                FrontendUtil.showMessage(this.getContext(), message, JOptionPane.ERROR_MESSAGE);
            }
            return false;
        } else {
            return true;
        }
    }
}
