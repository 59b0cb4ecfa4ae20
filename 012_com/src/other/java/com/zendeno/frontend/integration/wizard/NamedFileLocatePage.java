/*
 * Builds a FileChooserPage that accepts only a file with one exact name. The file chooser is
 * filtered with an ExtensionFileFilter built from that name. isValidFile() rejects any pick whose
 * last path element differs, showing an error message.
 */
package com.zendeno.frontend.integration.wizard;

import com.zendeno.frontend.FrontendUtil;

import com.app.ui.ExtensionFileFilter;
import com.zendeno.frontend.integration.appserver.WizardDialog;

import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * Locate a file that must have a given name.
 */
public class NamedFileLocatePage extends FileChooserPage
{
    private static final String                className    = NamedFileLocatePage.class.getName();
    private String fileName;
    private String fileSuffix;

    public NamedFileLocatePage(WizardDialog dialog, String fileName, String fileSuffix)
    {
        super(dialog, className);
        this.fileName = fileName;
        this.fileSuffix = fileSuffix;

        initPage();
    }

    public String getStepName()
    {
        return "Locate "+fileName;
    }

    protected String describeFile(boolean indefinite)
    {
        return fileName;
    }

    /**
     * Returns the name and the suffix joined without a separator, so the suffix must carry any
     * separator it needs.
     */
    protected String getDefaultPath(boolean indefinite)
    {
        return fileName+fileSuffix;
    }

    /**
     * Together with isValidFile, this enforces the exact-name rule.
     */
    protected boolean requiresNameMatch()
    {
        return true;
    }

    protected FileFilter getFileFilter()
    {
        return new ExtensionFileFilter(fileName);
    }

    /**
     * Compares only the last path element, using String.equals, so the check is case-sensitive.
     * For a fileName of "a.xml", the file "A.xml" is rejected with a message and false is
     * returned.
     */
    protected boolean isValidFile(File selectedFile)
    {
        if (selectedFile.getName().equals(fileName)) {
            return true;
        }
        else {
            FrontendUtil.showMessage(getWizardDialog(), "The file must be named "+fileName+"!",
                                            JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

}
