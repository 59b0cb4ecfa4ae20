// Stand-in for the IDE's file chooser settings, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.vfs.VirtualFile;

public class FileChooserDescriptor {
    private final boolean chooseFiles;
    private final boolean chooseFolders;
    private final boolean chooseMultiple;
    private String title;
    private String description;
    private boolean forcedToUseIdeaFileChooser;

    public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders, boolean chooseJars, boolean chooseJarsAsFiles,
                                 boolean chooseJarContents, boolean chooseMultiple) {
        this.chooseFiles = chooseFiles;
        this.chooseFolders = chooseFolders;
        this.chooseMultiple = chooseMultiple;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isChooseFiles() {
        return chooseFiles;
    }

    public boolean isChooseFolders() {
        return chooseFolders;
    }

    public boolean isChooseMultiple() {
        return chooseMultiple;
    }

    public boolean isFileVisible(VirtualFile file, boolean showHiddenFiles) {
        return true;
    }

    public boolean isFileSelectable(VirtualFile file) {
        return file != null && (file.isDirectory() ? chooseFolders : chooseFiles);
    }

    public boolean isForcedToUseIdeaFileChooser() {
        return forcedToUseIdeaFileChooser;
    }

    public void setForcedToUseIdeaFileChooser(boolean forcedToUseIdeaFileChooser) {
        this.forcedToUseIdeaFileChooser = forcedToUseIdeaFileChooser;
    }
}
