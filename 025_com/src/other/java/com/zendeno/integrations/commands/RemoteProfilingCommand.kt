/*
 * Describes attaching the profiler to a running JVM at a given host and port, with a startup
 * dialog flag and a test runner flag. toLegacyRequest passes the shared fields, host and port to
 * the older request and copies the session id onto it.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.protocol.RemoteProfilingRequest

import java.io.File

@Serialize
class RemoteProfilingCommand @JvmOverloads constructor(
        newWindow: Boolean,
        sessionName: String,
        sourcePath: Array<File>?,
        classPath: Array<File>?,
        externalKey: String?,

        @Serialize
        val host: String?,

        @Serialize
        val port: Int,
        
        @Serialize
        val skipStartupDialog: Boolean = false,

        @Serialize
        val testRunner: Boolean = false

) : AbstractProfilingCommand(newWindow, sessionName, sourcePath, classPath, externalKey) {

    private constructor() : this(false, "", null, null, null, null, 0, false)

    override fun toLegacyRequest(): RemoteProfilingRequest {
        return RemoteProfilingRequest(
                isNewWindow,
                sessionName,
                sourcePath,
                classPath,
                externalKey,
                host,
                port
        ).also {
            it.id = sessionId
        }
    }
}
