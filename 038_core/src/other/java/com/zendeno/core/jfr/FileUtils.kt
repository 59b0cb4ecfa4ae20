/*
 * Deletes a file and ignores null. A regular file that cannot be deleted now is scheduled for
 * deletion at exit.
 */
package com.zendeno.core.jfr

import java.io.File

fun deleteQuietly(file: File?) {
    if (file == null) {
        return
    }

    if (!file.delete() && file.isFile) {
        file.deleteOnExit()
    }
}
