package com.zendeno.core.collections;

import java.io.File;

/**
 * A collection whose elements are kept in a file.
 */
public interface FileBacked {
    File getFile();
}
