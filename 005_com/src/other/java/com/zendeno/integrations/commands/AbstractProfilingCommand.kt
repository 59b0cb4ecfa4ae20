/*
 * Base for profiling commands. Each instance takes the next session id from a shared counter, and
 * a null source path or class path becomes an empty array.
 */
package com.zendeno.integrations.commands

import java.io.File

@NeedsWindowActivation
abstract class AbstractProfilingCommand(
    @Serialize val isNewWindow: Boolean,
    @Serialize val sessionName: String,
    sourcePath: Array<File>?,
    classPath: Array<File>?,
    @Serialize val externalKey: String?
) : Command(getNextSessionId()) {

    @Serialize
    val sourcePath: Array<File>

    @Serialize
    val classPath: Array<File>

    init {
        this.sourcePath = sourcePath ?: emptyArray()
        this.classPath = classPath ?: emptyArray()
    }

    companion object {
        private var nextId = 1

        @Synchronized
        private fun getNextSessionId(): String {
            // Synchronized so that instances built at the same time get distinct ids. The counter
            // starts at 1 and counts up.
            return Integer.toString(nextId++)
        }
    }
}
