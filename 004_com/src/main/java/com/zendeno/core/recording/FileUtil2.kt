package com.zendeno.core.recording

import java.io.File

fun deleteFile(file: File?) {
    // Deletion is deferred to JVM exit only when the file still exists as a regular file after the
    // failed delete.
    if (file != null && !file.delete() && file.isFile) {
        //exists and deletion failed
        file.deleteOnExit()
    }
}
