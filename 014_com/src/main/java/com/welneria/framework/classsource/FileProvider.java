/*
 * Single-method contract for anything that can hand out a File.
 */
package com.welneria.framework.classsource;

import java.io.File;

public interface FileProvider {
    File getFile();
}
