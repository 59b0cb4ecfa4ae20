/*
 * Command that launches a local program under profiling, given its main class or jar, arguments,
 * JVM arguments, working directory, Java home and boot class path. It converts itself to a
 * ProfilingRequest that also carries the session values passed to AbstractProfilingCommand.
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
    @Serialize val mainClassOrJar: String,
    arguments: String?,
    jvmArguments: String?,
    @Serialize val workingDirectory: File?,
    @Serialize val javaHome: File,
    externalKey: String?
) : AbstractProfilingCommand(newWindow, sessionName, sourcePath, classPath, externalKey) {
    /**
     * Null boot class path, arguments and JVM arguments become an empty array or empty strings, so
     * these fields are never null.
     */
    @Serialize val bootclassPath: Array<File> = bootclassPath ?: emptyArray()
    @Serialize val arguments: String = arguments ?: ""
    @Serialize val jvmArguments: String = jvmArguments ?: ""

    override fun toLegacyRequest(): ProfilingRequest {
        // Passes the normalized non-null values, so null inputs arrive as empty.
        val request = ProfilingRequest(isNewWindow(), sessionName, sourcePath, classPath, bootclassPath, mainClassOrJar,
                                       arguments, jvmArguments, workingDirectory, javaHome, externalKey
        )
        request.id = sessionId
        return request;
    }

    private constructor() : this(false, "", null, null, null, "", null, null, null, File(""), null)
}
