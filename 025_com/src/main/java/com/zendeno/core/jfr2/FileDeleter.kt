package com.zendeno.core.jfr2

import java.io.File

/**
 * Tries to delete the given file or, if it is still a file afterwards, sets it to be deleted when the VM exits.
 *
 * @param file the file to be deleted
 */
fun deleteQuietly(file: File?) {
    // deleteOnExit is only registered when delete failed and a regular file is still there, so a
    // missing file or a directory is left alone.
    if (file != null && !file.delete() && file.isFile) {
        file.deleteOnExit()
    }
}
