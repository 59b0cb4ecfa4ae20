/*
 * Describes a JVM to launch and profile: its main class or jar, paths, arguments, working
 * directory and Java home. Nullable inputs become empty values, and toLegacyRequest turns the
 * command into a ProfilingRequest.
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
     * A null bootclassPath, arguments or jvmArguments becomes an empty array or string, so none of
     * them reaches the request as null.
     */
    @Serialize val bootclassPath = bootclassPath ?: arrayOf()
    @Serialize val arguments = arguments ?: ""
    @Serialize val jvmArguments = jvmArguments ?: ""

    private constructor() : this(false, "", null, null, null, "", null, null, null, File(""), null)

    /**
     * Combines the inherited window, name, path and key fields with the local ones, then sets the
     * request id to sessionId.
     */
    override fun toLegacyRequest() =
            ProfilingRequest(isNewWindow, sessionName, sourcePath, classPath,  bootclassPath, mainClassOrJar, arguments,
                    jvmArguments, workingDirectory, javaHome, externalKey).apply { id = sessionId }

}
