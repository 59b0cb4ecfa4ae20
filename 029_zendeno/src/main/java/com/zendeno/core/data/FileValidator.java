package com.zendeno.core.data;

import java.io.File;

/**
 * Checks a file the agent names before it is read.
 */
public class FileValidator {

    public static boolean isValid(File file) {
        return file.exists() && file.canRead();
    }
}
