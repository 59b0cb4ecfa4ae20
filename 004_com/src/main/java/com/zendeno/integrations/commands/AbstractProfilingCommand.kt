/*
 * Base for profiling commands that serializes the window flag, session name, paths and external
 * key. Null paths are stored as empty arrays, and each instance takes the next session id.
 */
package com.zendeno.integrations.commands

import java.io.File

@NeedsWindowActivation
abstract class AbstractProfilingCommand(
    isNewWindow: Boolean,
    sessionName: String,
    sourcePath: Array<File>?,
    classPath: Array<File>?,
    externalKey: String?,
) : Command(nextSessionId) {
    @field:Serialize
    val sourcePath: Array<File>

    @field:Serialize
    val classPath: Array<File>

    @field:Serialize
    val isNewWindow: Boolean

    @field:Serialize
    val sessionName: String

    @field:Serialize
    val externalKey: String?

    init {
        this.isNewWindow = isNewWindow
        this.sessionName = sessionName
        this.sourcePath = if (sourcePath != null) sourcePath else arrayOf()
        this.classPath = if (classPath != null) classPath else arrayOf()
        this.externalKey = externalKey
    }

    companion object {
        private var nextId = 1

        /**
         * Synchronized so concurrent constructions get distinct ids, issued as "1", "2", "3" in
         * creation order.
         */
        @get:Synchronized
        private val nextSessionId: String
            get() = nextId++.toString()
    }
}
