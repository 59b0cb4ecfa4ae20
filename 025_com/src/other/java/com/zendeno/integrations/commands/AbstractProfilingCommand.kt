/*
 * A base for profiling commands that holds the window flag, session name, paths and external key.
 * It takes its session id from a process-wide counter.
 */
package com.zendeno.integrations.commands

import java.io.File

@NeedsWindowActivation
@Suppress("CanBePrimaryConstructorProperty")
abstract class AbstractProfilingCommand(
    @Serialize val isNewWindow: Boolean,
    @Serialize val sessionName: String,
    sourcePath: Array<File>?,
    classPath: Array<File>?,
    @Serialize val externalKey: String?
): Command(getNextSessionId()) {

    /**
     * A null argument is stored as an empty array, so the serialized paths are never null.
     */
    @Serialize
    val sourcePath: Array<File> = sourcePath ?: emptyArray()

    @Serialize
    val classPath: Array<File> = classPath ?: emptyArray()

    companion object {
        // Synchronized so that concurrent constructions get distinct ids: "1", then "2", and so
        // on. Each construction takes one id.
        @Synchronized
        private fun getNextSessionId(): String {
            return nextId++.toString()
        }
        private var nextId = 1
    }

}
