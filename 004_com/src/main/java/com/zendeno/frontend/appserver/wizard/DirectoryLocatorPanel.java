/*
 * Configures the shared file-chooser page for choosing a directory. Every prompt text is built
 * from one target name, no file filter is set, and the chooser lists directories only, with typing
 * of a path turned off. Subclasses supply only the target name through the constructor.
 */
package com.zendeno.frontend.appserver.wizard;

import com.install4j.runtime.filechooser.FileSystemChooserType;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.appserver.WizardContext;

public abstract class DirectoryLocatorPanel extends ScriptFileChooser {
    private final static String CLASS_NAME = DirectoryLocatorPanel.class.getName();

    private String targetName;

    public DirectoryLocatorPanel(WizardContext context, String targetName) {
        super(context, CLASS_NAME);
        // Assigned before buildUi, so any label getter that buildUi calls can already read the
        // name.
        this.targetName = targetName;
        buildUi();
    }

    @Override
    protected String getLocateBelowLabel() {
        // The target name is the only argument passed to each message. The same name fills all
        // four prompt texts.
        return FrontendMessages.getMessage("locate.0.below", new Object[]{targetName});
    }

    @Override
    protected String getLocateLabel() {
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
    protected boolean isTypingAllowed() {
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
