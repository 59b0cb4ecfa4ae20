/*
 * Base for commands that start a profiling session. Each new instance draws its session id from a
 * counter, so ids run "1", "2", and so on, and null paths are stored as empty arrays.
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
) : Command(nextSessionId()) {
    @Serialize
    val sourcePath: Array<File> = sourcePath ?: emptyArray()

    @Serialize
    val classPath: Array<File> = classPath ?: emptyArray()

    companion object {
        private var nextId: Int = 1

        // Synchronized on the companion, so two constructors running at once cannot receive the
        // same id.
        @Synchronized
        private fun nextSessionId(): String {
            return (nextId++).toString()
        }
    }
}
