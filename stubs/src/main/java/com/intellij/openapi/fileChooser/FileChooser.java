// Stand-in for the IDE's file chooser dialog, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class FileChooser {
    public static VirtualFile[] chooseFiles(Project project, FileChooserDescriptor descriptor, VirtualFile toSelect) {
        return chooseFiles(descriptor, null, toSelect);
    }

    public static VirtualFile chooseFile(FileChooserDescriptor descriptor, Component parent, Project project, VirtualFile toSelect) {
        VirtualFile[] files = chooseFiles(descriptor, parent, toSelect);
        return files.length == 0 ? null : files[0];
    }

    private static VirtualFile[] chooseFiles(FileChooserDescriptor descriptor, Component parent, VirtualFile toSelect) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(descriptor.getTitle());
        chooser.setMultiSelectionEnabled(descriptor.isChooseMultiple());
        chooser.setFileSelectionMode(descriptor.isChooseFolders()
                ? (descriptor.isChooseFiles() ? JFileChooser.FILES_AND_DIRECTORIES : JFileChooser.DIRECTORIES_ONLY)
                : JFileChooser.FILES_ONLY);
        chooser.setFileFilter(new FileFilter() {
            public boolean accept(File f) {
                return descriptor.isFileVisible(new VirtualFile(f), false);
            }

            public String getDescription() {
                return descriptor.getDescription();
            }
        });
        if (toSelect != null) {
            chooser.setSelectedFile(new File(toSelect.getPresentableUrl()));
        }
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return new VirtualFile[0];
        }
        File[] files = descriptor.isChooseMultiple() ? chooser.getSelectedFiles() : new File[] {chooser.getSelectedFile()};
        java.util.List<VirtualFile> result = new java.util.ArrayList<>();
        for (File file : files) {
            VirtualFile virtualFile = new VirtualFile(file);
            if (descriptor.isFileSelectable(virtualFile)) {
                result.add(virtualFile);
            }
        }
        return result.toArray(new VirtualFile[0]);
    }
}
