// Stand-in for the IDE's virtual file utilities, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.vfs;

import java.io.File;

public class VfsUtilCore {
    public static File virtualToIoFile(VirtualFile file) {
        return file.ioFile();
    }
}
