// Stand-in for the IDE's virtual file, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.vfs;

import com.intellij.openapi.fileTypes.FileType;

import java.io.File;

public class VirtualFile {
    private final File file;

    public VirtualFile(File file) {
        this.file = file;
    }

    public String getName() {
        return file.getName();
    }

    public String getPath() {
        return file.getPath().replace(File.separatorChar, '/');
    }

    public String getPresentableUrl() {
        return file.getPath();
    }

    public String getExtension() {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : name.substring(dot + 1);
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public boolean exists() {
        return file.exists();
    }

    public VirtualFile getParent() {
        File parent = file.getParentFile();
        return parent == null ? null : new VirtualFile(parent);
    }

    public FileType getFileType() {
        return com.intellij.openapi.fileTypes.FileTypeManager.getInstance().getFileTypeByFileName(file.getName());
    }

    File ioFile() {
        return file;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VirtualFile && ((VirtualFile) o).file.equals(file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Override
    public String toString() {
        return getPath();
    }
}
