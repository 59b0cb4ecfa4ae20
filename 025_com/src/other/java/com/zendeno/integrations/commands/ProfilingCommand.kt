/*
 * Describes launching a program under the profiler. It adds the main class or jar, program
 * arguments, JVM options, working directory, Java home and an extra boot class path to the shared
 * profiling fields. Null optional inputs are stored as empty values. toLegacyRequest passes every
 * field to the older request and sets its id.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.protocol.ProfilingRequest

import java.io.File

@Serialize
class ProfilingCommand(
        newWindow: Boolean,
        sessionName: String,
        sourcePath: Array<File>?,
        classPath: Array<File>?,
        bootclassPath: Array<File>?,

        @Serialize
        val mainClassOrJar: String,

        arguments: String?,
        jvmArguments: String?,

        @Serialize
        val workingDirectory: File?,

        @Serialize
        val javaHome: File,

        externalKey: String?)
    : AbstractProfilingCommand(newWindow, sessionName, sourcePath, classPath, externalKey) {

    /**
     * This field and the next two turn null into an empty value; for example, arguments = null
     * gives "".
     */
    @Serialize
    val bootclassPath: Array<File> = bootclassPath ?: arrayOf()

    @Serialize
    val arguments: String = arguments ?: ""

    @Serialize
    val jvmArguments: String = jvmArguments ?: ""

    private constructor() : this(false, "", null, null, null, "", null, null, null, File(""), null)

    override fun toLegacyRequest(): ProfilingRequest {
        return ProfilingRequest(isNewWindow, sessionName, sourcePath, classPath, bootclassPath, mainClassOrJar,
                arguments, jvmArguments, workingDirectory, javaHome, externalKey).also {
            it.id = sessionId
        }
    }
}
