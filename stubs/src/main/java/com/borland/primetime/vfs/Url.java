// Stand-in for the JBuilder OpenTools API, which only the JBuilder host supplies.
package com.borland.primetime.vfs;

import java.io.File;

/**
 * The location of a file in the IDE's virtual file system.
 */
public class Url {
    private final File file;

    public Url(File file) {
        this.file = file;
    }

    public File getFileObject() {
        return file;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Url && ((Url)o).file.equals(file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
