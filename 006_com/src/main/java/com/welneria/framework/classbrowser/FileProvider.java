package com.welneria.framework.classbrowser;

import java.io.File;

/** Implemented by objects backed by a single file. */
public interface FileProvider {
    public File getFile();
}
