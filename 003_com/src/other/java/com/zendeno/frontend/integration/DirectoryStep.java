/*
 * Base for steps that locate a directory instead of a file. All four labels are built from one
 * target name, the chooser type is DIRECTORIES, and no file filter is used.
 */
package com.zendeno.frontend.integration;

import com.install4j.runtime.filechooser.FileSystemChooserType;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.wizard.SetupWizard;

public abstract class DirectoryStep extends FileLocatorStep {
    private static final String CLASS_NAME = DirectoryStep.class.getName();

    private String targetName;

    public DirectoryStep(SetupWizard wizard, String targetName) {
        super(wizard, CLASS_NAME);
        // Set before init(), so the label methods find it if init() calls them.
        this.targetName = targetName;
        init();
    }

    @Override
    protected String getBelowLabel() {
        return FrontendMessages.getMessage("locate.0.below", new Object[]{targetName});
    }

    @Override
    protected String getLocateLabel(){
        return FrontendMessages.getMessage("locate.0", new Object[]{targetName});
    }

    @Override
    protected String getChooseLabel() {
        return FrontendMessages.getMessage("choose.0", new Object[]{targetName});
    }

    @Override
    protected String getEnterLabel() {
        return FrontendMessages.getMessage("please.enter.0", new Object[]{targetName});
    }

    @Override
    protected boolean isFileChooser() {
        return false;
    }

    @Override
    protected MultiFileFilter createFileFilter() {
        // No filter; the DIRECTORIES chooser type below limits the choice, not file suffixes.
        return null;
    }

    @Override
    protected FileSystemChooserType getChooserType() {
        return FileSystemChooserType.DIRECTORIES;
    }
}
