/*
 * Builds a FileChooserPage that picks a directory. It supplies only the hooks the base page asks
 * for: the description, the default path, the name rule, the filter and the chooser mode.
 */
package com.zendeno.frontend.integration.wizard;

import com.zendeno.frontend.integration.appserver.WizardDialog;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Locate a directory.
 */
public class DirectoryLocatePage extends FileChooserPage
{
    private static final String                className    = DirectoryLocatePage.class.getName();
    private String defaultPath;
    private String fileName;

    public DirectoryLocatePage(WizardDialog dialog, String defaultPath, String fileName)
    {
        super(dialog, className);
        this.defaultPath = defaultPath;
        this.fileName = fileName;

        initPage();
    }

    public String getStepName()
    {
        return "Locate "+fileName;
    }

    /**
     * When indefinite is true, the word "the" is prepended. For a fileName of "conf", that gives
     * "the conf". Otherwise the name is returned unchanged.
     */
    protected String describeFile(boolean indefinite)
    {
        return (indefinite ? "the " : "")+fileName;
    }

    /**
     * The configured path is returned regardless of the flag.
     */
    protected String getDefaultPath(boolean indefinite)
    {
        return defaultPath;
    }

    protected boolean requiresNameMatch()
    {
        return false;
    }

    /**
     * A null filter here goes with the directory-only chooser mode below.
     */
    protected FileFilter getFileFilter()
    {
        return null;
    }

    protected int getFileChooserMode()
    {
        return JFileChooser.DIRECTORIES_ONLY;
    }

}
