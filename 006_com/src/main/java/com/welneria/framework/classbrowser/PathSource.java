/*
 * Keeps a path string together with its canonical File, which becomes null when canonicalisation
 * fails. Equality and hashing use only the path string, so two spellings of the same file compare
 * unequal.
 */
package com.welneria.framework.classbrowser;

import java.io.File;
import java.io.IOException;

/**
 * Base class for implementation classes whose location is specified by file
 * system path.
 */
public abstract class PathSource extends AbstractClassSource {
    private String path;
    private File file;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
        this.file = new File(path);
        try {
            // Callers of getFile() must handle null after an IOException here.
            this.file = file.getCanonicalFile();
        } catch (IOException e) {
            this.file = null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o.getClass() != getClass())
            return false;
        return path.equals(((PathSource) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    protected File getFile() {
        return file;
    }
}
