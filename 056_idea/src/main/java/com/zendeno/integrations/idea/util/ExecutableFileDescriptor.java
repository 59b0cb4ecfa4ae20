package com.zendeno.integrations.idea.util;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.vfs.VirtualFile;
import com.zendeno.integrations.util.ZendeNoLocator;

/**
 * File chooser settings that show only directories and the profiler executable.
 */
class ExecutableFileDescriptor extends FileChooserDescriptor {
    ExecutableFileDescriptor(boolean chooseFiles, boolean chooseFolders, boolean chooseJars, boolean chooseJarsAsFiles,
                             boolean chooseJarContents, boolean chooseMultiple) {
        super(chooseFiles, chooseFolders, chooseJars, chooseJarsAsFiles, chooseJarContents, chooseMultiple);
    }

    @Override
    public boolean isFileVisible(VirtualFile file, boolean showHiddenFiles) {
        return file.isDirectory() || ZendeNoLocator.isCurrentExecutable(file.getName());
    }
}
