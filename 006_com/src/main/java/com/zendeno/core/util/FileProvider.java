/*
 * Supplies a file on demand, and the lookup may fail with IOException.
 */
package com.zendeno.core.util;

import java.io.File;
import java.io.IOException;

public interface FileProvider {

    File getFile() throws IOException;

}
