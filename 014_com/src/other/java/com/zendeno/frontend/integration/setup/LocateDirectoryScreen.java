/*
 * File locator page set up for choosing a directory, described by text the caller supplies. The
 * directory need not exist, no file filter applies, and the prompt name is the default path given
 * at construction.
 */
package com.zendeno.frontend.integration.setup;

import com.install4j.runtime.filechooser.FileSystemChooserType;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.frontend.integration.WizardContext;

public class LocateDirectoryScreen extends FileLocatorPage {
    private static final String className = LocateDirectoryScreen.class.getName();

    private String defaultPath;

    private String description;

    public LocateDirectoryScreen(WizardContext wizard, String defaultPath, String description) {
        super(wizard, className);
        this.defaultPath = defaultPath;
        this.description = description;

        init();
    }

    @Override
    public String getTitle() {
        return "Locate " + description;
    }

    @Override
    protected String getKindName(boolean definite) {
        // With the description "log directory", definite true gives "the log directory" and false
        // gives "log directory".
        return (definite ? "the " : "") + description;
    }

    @Override
    protected String getPromptName(boolean definite) {
        // Returns the default path whatever definite is, so the prompt shows the path itself.
        return defaultPath;
    }

    @Override
    protected boolean mustExist() {
        return false;
    }

    @Override
    protected MultiFileFilter getFileFilter() {
        return null;
    }

    @Override
    protected FileSystemChooserType getChooserType() {
        return FileSystemChooserType.DIRECTORIES;
    }
}
