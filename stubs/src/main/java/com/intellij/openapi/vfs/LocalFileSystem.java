// Stand-in for the IDE's local file system, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.vfs;

import java.io.File;

public class LocalFileSystem {
    private static final LocalFileSystem INSTANCE = new LocalFileSystem();

    public static LocalFileSystem getInstance() {
        return INSTANCE;
    }

    public VirtualFile findFileByIoFile(File file) {
        return file != null && file.exists() ? new VirtualFile(file) : null;
    }
}
