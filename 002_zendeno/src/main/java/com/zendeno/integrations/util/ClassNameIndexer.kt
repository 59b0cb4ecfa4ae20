/*
 * Fills a string map through ProfilerEnvironment.loadReleaseProperties for a directory, and
 * returns an empty map when the argument is null or not a directory.
 */
package com.zendeno.integrations.util

import com.zendeno.integrations.launcher.ProfilerEnvironment
import java.io.File
import kotlinx.io.files.Path

object ClassNameIndexer {

    @JvmStatic
    fun indexDirectory(directory: File?): Map<String, String> {
        if (directory == null || !directory.isDirectory()) { return emptyMap() }

        return buildMap() {
            // Errors are printed and swallowed, so any entries added before the throw are still
            // returned.
            try {
                ProfilerEnvironment.loadReleaseProperties(Path(directory.absolutePath), this)
            } catch (th: Throwable) {
                th.printStackTrace()
            }
        }
    }

}
